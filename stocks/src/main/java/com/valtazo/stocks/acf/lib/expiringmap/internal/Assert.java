/*
 * Static guard helpers: each tests one condition and throws a matching unchecked exception when it
 * fails. notNull returns its argument, so a check can sit inside an assignment.
 */
package com.valtazo.stocks.acf.lib.expiringmap.internal;

import java.util.NoSuchElementException;

public final class Assert
{

  private Assert()
  {
    // can't touch this  :)
  }

  public static <T> T notNull(T argument, String argumentName)
  {
    if (argument == null)
    {
      throw new NullPointerException(argumentName + " cannot be null");
    }

    return argument;
  }

  public static void operation(boolean valid, String formatError)
  {
    if (!valid)
    {
      throw new UnsupportedOperationException(formatError);
    }
  }

  /**
   * Only this check passes its message through String.format, so formatError must be a valid
   * pattern for args.
   */
  public static void state(boolean valid, String formatError, Object... args)
  {
    if (!valid)
    {
      throw new IllegalStateException(String.format(formatError, args));
    }
  }

  public static void element(Object first, Object errorMessage)
  {
    if (first == null)
    {
      throw new NoSuchElementException(errorMessage.toString());
    }
  }
}
