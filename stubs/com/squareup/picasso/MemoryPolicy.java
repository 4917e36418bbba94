// Stand-in for com.squareup.picasso.MemoryPolicy (Picasso 2.71828): skip reading from / writing to the memory cache.
package com.squareup.picasso;

public enum MemoryPolicy {
  NO_CACHE(1),
  NO_STORE(1 << 1);

  final int index;

  MemoryPolicy(int index) {
    this.index = index;
  }
}
