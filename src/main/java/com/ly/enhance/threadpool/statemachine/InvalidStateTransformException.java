/*
 * Checked exception thrown by StateMachine.travelException when a transition is not registered or
 * the state no longer matches its origin.
 */
package com.ly.enhance.threadpool.statemachine;

public class InvalidStateTransformException extends Exception {

    public InvalidStateTransformException() {
    }

    public InvalidStateTransformException(String message) {
        super(message);
    }

    public InvalidStateTransformException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidStateTransformException(Throwable cause) {
        super(cause);
    }
}
