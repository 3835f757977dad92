// Stand-in for J/Link's StdLink: the kernel's J/Link can't be had here.
package com.wolfram.jlink;

/** Hands out the link to the kernel that called into Java. */
public class StdLink {

  private static final KernelLink link = new KernelLink();

  public static KernelLink getLink() {
    return link;
  }
}
