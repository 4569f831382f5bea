// Stand-in for libbox (sing-box for Android): plain Java, carries no traffic.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

/** Engine-side StringIterator over a copied list. */
final class ListStringIterator implements StringIterator {
  private final List<String> values;
  private int index;

  ListStringIterator(List<String> values) {
    this.values = new ArrayList<>(values);
  }

  static List<String> drain(StringIterator iterator) {
    List<String> result = new ArrayList<>();
    while (iterator != null && iterator.hasNext()) {
      result.add(iterator.next());
    }
    return result;
  }

  @Override
  public int len() {
    return values.size() - index;
  }

  @Override
  public boolean hasNext() {
    return index < values.size();
  }

  @Override
  public String next() {
    return hasNext() ? values.get(index++) : "";
  }
}
