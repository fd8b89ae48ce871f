/*
 * A privileged action that looks up a public no-argument method, whose name is held in a static
 * constant, on the class given to the constructor. run returns the Method, or throws
 * NoSuchMethodException if it is absent.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedExceptionAction;

final class MethodLookupAction
  implements PrivilegedExceptionAction
{
  final Class clazz;

  MethodLookupAction(Class clazz)
  {
    this.clazz = clazz;
  }

  public Object run()
    throws NoSuchMethodException
  {
    // getMethod also finds inherited public methods, and the empty Class array selects the
    // overload with no parameters.
    return clazz.getMethod(methodName, new Class[0]);
  }

  /**
   * Decoded once, when the class loads.
   */
  private static final String methodName = decodeString("");

  // Decodes an obfuscated string constant by masking every character with a rotating key.
  private static String decodeString(String str) {
    char[] chars = str.toCharArray();
    int i = 0;
    // Index i is XORed with the key chosen by i % 5, using a key set different from the other
    // classes'.
    while (i < chars.length) {
      int r;
      switch (i % 5) {
      case 0:
        r = 94;
        break;
      case 1:
        r = 42;
        break;
      case 2:
        r = 39;
        break;
      case 3:
        r = 33;
        break;
      default:
        r = 115;
      }
      chars[i] = (char)(chars[i] ^ r);

      i++;
    }
    return new String(chars).intern();
  }
}
