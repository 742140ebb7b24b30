/*
 * Small list helpers: a typed empty ArrayList, and filter. filter copies the elements that pass
 * the predicate into a new list in their order and leaves the input untouched.
 */
package com.valrorio.appviewer.utils.lists;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {
  public static <E> ArrayList<E> newArrayList() {
    return new ArrayList<>();
  }

  public static <T> List<T> filter(List<T> listToFilter, Predicate<T> predicate) {
    List<T> out = new ArrayList<>();
    for (T element : listToFilter) {
      if (predicate.test(element)) {
        out.add(element);
      }
    }
    return out;
  }

  /**
   * Test used by filter; an element is kept when it returns true.
   */
  public interface Predicate<T> {
    boolean test(T t);
  }
}
