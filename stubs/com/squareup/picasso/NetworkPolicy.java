// Stand-in for com.squareup.picasso.NetworkPolicy (Picasso 2.71828): HTTP cache control for a load.
package com.squareup.picasso;

public enum NetworkPolicy {
  NO_CACHE(1),
  NO_STORE(1 << 1),
  OFFLINE(1 << 2);

  final int index;

  NetworkPolicy(int index) {
    this.index = index;
  }
}
