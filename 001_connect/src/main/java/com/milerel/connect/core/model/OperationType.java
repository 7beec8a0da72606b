/*
 * Single-letter operation codes I, U, D and C, each holding its full word, plus NOT_SUPPORTED.
 */
package com.milerel.connect.core.model;

public enum OperationType {

	I("INSERT"),
	U("UPDATE"),
	D("DELETE"),
	C("CREATE"),
	NOT_SUPPORTED("NOT_SUPPORTED");
	
	private final String operationType;
	
	OperationType(String operationType) {
		this.operationType=operationType;
	}
	
	
}
