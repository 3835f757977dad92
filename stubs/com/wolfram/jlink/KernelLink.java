// Stand-in for J/Link's KernelLink: the kernel's J/Link can't be had here.
package com.wolfram.jlink;

/** The link back to the kernel: its messages go to standard error, and an interrupted thread is a user abort. */
public class KernelLink {

  public void message(String symtag, String arg) {
    message(symtag, new String[] { arg });
  }

  public void message(String symtag, String[] args) {
    System.err.println(symtag + ": " + String.join(", ", args));
  }

  public boolean wasInterrupted() {
    return Thread.currentThread().isInterrupted();
  }
}
