package com.belnetra.caas.runtime.data;

/**
 * Receives one ExecutionData per class during a store traversal.
 */
public interface IExecutionDataVisitor {

	/**
	 * Callback method for visiting runtime data for a single class.
	 *
	 * @param data coverage data for a single class
	 */
	void visitClassExecution(ExecutionData data);

}
