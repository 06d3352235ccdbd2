// Stand-in for androidx.work (work-runtime 2.x is AndroidX and clashes with support 28): the network constraint used.
package androidx.work;

public enum NetworkType { CONNECTED }
