/*
 * Checked exception reporting a procedure that cannot be parsed from its JSON.
 */
package com.ralbelor.shruti.procedure;

public class ProcedureParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public ProcedureParseException(String str) {
		super(str);
	}

	public ProcedureParseException(Throwable t) {
		super(t);
	}
}
