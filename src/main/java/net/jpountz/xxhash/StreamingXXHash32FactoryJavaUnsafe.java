/*
 * Supplies StreamingXXHash32 instances through one shared factory, and each newStreamingHash call
 * builds a new StreamingXXHash32JavaUnsafe for the given seed.
 */
package net.jpountz.xxhash;

/**
 * {@link StreamingXXHash32Factory} that returns {@link StreamingXXHash32JavaUnsafe} instances.
 *
 */
final class StreamingXXHash32FactoryJavaUnsafe implements StreamingXXHash32Factory {

  public static final StreamingXXHash32Factory INSTANCE = new StreamingXXHash32FactoryJavaUnsafe();

  @Override
  public StreamingXXHash32 newStreamingHash(int seed) {
    return new StreamingXXHash32JavaUnsafe(seed);
  }

}
