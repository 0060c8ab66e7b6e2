/*
 * Lists the lifecycle states of a transfer; toString gives each one's status text, so FINISHED
 * prints "completed".
 */
package com.cyroza.filetransfers;

public enum TransferState {
    UNINITIALIZED("uninitialized"), INITIALIZED("initialized"), TRANSFERRING("transferring"),
     FINISHED("completed"), ABORTED("cancelled");
     private String status;
     TransferState(String status) {
         this.status = status;
     }

     @Override
    public String toString() {
         return status;
     }
}
