package com.belnetra.caas.jacov.plugin.config;

import java.util.Set;

/** Configuration for Jacov Compiler.
 */
public interface CompilerConfiguration extends JacovConfiguration {

	/**
     * Returns value of the includes parameter.
     * 
     * @return value of the includes parameter
     */
	public Set<String> getIncludes();
    
    /**
     * Returns value of the excludes parameter.
     * 
     * @return value of the excludes parameter
     */
	public Set<String> getExcludes();
    
    /**
     * Returns value of the includesAllSourceRoots parameter.
     * 
     * @return value of the includesAllSourceRoots parameter
     */
    public boolean isIncludesAllSourceRoots();
    
    /**
     * Returns value of the jdk parameter.
     * 
     * @return value of the jdk parameter
     */
    public String getJdk();
    
    /**
     * Returns value of the copyExcludedFiles parameter.
     * 
     * @return value of the copyExcludedFiles parameter
     */
    public boolean isCopyExcludedFiles();
    
    /**
     * Returns value of the replaceSrcDir parameter.
     * 
     * @return value of the replaceSrcDir parameter
     */
	public String getReplaceSrcDir();
}
