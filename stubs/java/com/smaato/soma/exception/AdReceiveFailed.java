// Stand-in for the Smaato listener error.
package com.smaato.soma.exception;

public class AdReceiveFailed extends Exception {
}
