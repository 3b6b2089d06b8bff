/*
 * Argument checks that throw IllegalArgumentException with the message "<name> must be specified"
 * when a value is missing or empty.
 */
package com.galtenor.kxqp.crypto;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class Preconditions {

  /**
   * Rejects null, strings that are blank after trim (so "  " fails), zero-length arrays of any
   * component type, and empty collections or maps; any other object passes.
   */
  public static void checkNotEmpty(Object reference, String name) {
    if (reference == null) {
      throw new IllegalArgumentException(name + " must be specified");
    }
    if (reference instanceof String && reference.toString().trim().length() == 0) {
      throw new IllegalArgumentException(name + " must be specified");
    }
    if (reference.getClass().isArray() && Array.getLength(reference) == 0) {
      throw new IllegalArgumentException(name + " must be specified");
    }
    if ((reference instanceof Collection)
        && ((Collection<?>) reference).isEmpty()) {
      throw new IllegalArgumentException(name + " must be specified");
    }
    if ((reference instanceof Map)
        && ((Map<?, ?>) reference).isEmpty()) {
      throw new IllegalArgumentException(name + " must be specified");
    }
  }

}
