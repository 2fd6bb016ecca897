/*
 * Checks that ApikitLogUtils.getBoilerPlate frames each message line with "* " between star
 * borders joined by the platform separator, and rejects null.
 */
package org.mule.module.apikit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ApikitLogUtilsTestCase {

  private static final String NL = System.lineSeparator();
  private static final String BORDER =
      "********************************************************************************";

  @Test
  public void framesEachLineOfTheMessage() {
    String expected = NL + BORDER + NL
        + "* one" + NL
        + "* two" + NL
        + "* three" + NL
        + "* four" + NL
        + "* " + NL
        + BORDER;
    // The \n, \r\n and \r breaks all split lines, so five framed lines result; the trailing \n
    // gives the empty last one.
    assertEquals(expected, ApikitLogUtils.getBoilerPlate("one\ntwo\r\nthree\rfour\n"));
  }

  @Test(expected = NullPointerException.class)
  public void nullMessageThrows() {
    ApikitLogUtils.getBoilerPlate(null);
  }
}
