/*
 * A message token whose wrapped data comes from an InputStream rather than a byte array. The
 * constructor hands the token fields to MessageTokenBase and insists on a non-null stream.
 * unwrapFromStream accepts only mode 2, reads the stream to its end, and passes those bytes to the
 * inherited unwrap. The stream is not closed here.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class StreamMessageToken extends MessageTokenBase
{
  private InputStream input;
  private static final String[] strings = { decodeString(""), decodeString(""), decodeString("") };

  protected StreamMessageToken(int tokenID, byte[] token, InputStream is, MessageProp prop, int time, boolean localFlag, EncryptionKey sessionKey)
    throws GSSException
  {
    super(tokenID, token, prop, time, localFlag, sessionKey);

    // A null stream is reported as FAILURE, and input is never set.
    if (is != null)
      input = is;
    else
      I18NException.throwGSSException(GSSException.FAILURE, 0, strings[2]);
  }

  @Override
  UnwrappedToken unwrapFromStream()
    throws GSSException
  {
    // mode comes from MessageTokenBase. Any value other than 2 is rejected, and the actual value
    // is included in the error.
    if (mode != 2)
    {
      I18NException.throwGSSException(GSSException.FAILURE, 0, strings[1], 
        new Integer[] { mode });
    }

    byte[] message = null;
    try {
      // Blocks until the end of the stream and holds the whole message in memory. An IOException
      // becomes FAILURE without the cause.
      message = input.readAllBytes();
    } catch (IOException ex) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0]);
    }

    return unwrap(message);
  }

  // Decodes an obfuscated string constant by masking every character with a rotating key.
  private static String decodeString(String str)
  {
    char[] chars = str.toCharArray();
    int i = 0;
    // Index i is XORed with the key chosen by i % 5, so positions 0 and 5 share the key 96.
    while (i < chars.length) {
      int r;
      switch (i % 5) {
      case 0:
        r = 96;
        break;
      case 1:
        r = 3;
        break;
      case 2:
        r = 17;
        break;
      case 3:
        r = 44;
        break;
      default:
        r = 104;
      }
      chars[i] = (char)(chars[i] ^ r);
      i++;
    }
    return new String(chars).intern();
  }
}
