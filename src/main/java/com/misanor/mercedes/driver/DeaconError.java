/*
 * Pairs a caught exception with a DeaconErrorType so observers can report both; the one-argument
 * constructor marks it UnknownError.
 */
package com.misanor.mercedes.driver;

public class DeaconError {
    private Exception error;
    private DeaconErrorType errorType;

    public DeaconError(Exception exception){
        this.error = exception;
        errorType = DeaconErrorType.UnknownError;
    }

    public DeaconError(Exception exception, DeaconErrorType errorType){
        this.error = exception;
        this.errorType = errorType;
    }

    public String getErrorMsg(){
        // Passes through getMessage, which can be null.
        return error.getMessage();
    }

    public Exception getError(){
        return error;
    }

    public DeaconErrorType getErrorType(){
        return errorType;
    }
}
