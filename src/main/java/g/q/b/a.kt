@file:JvmName("a")

package g.q.b

/**
 * Shared empty result for empty collections, so every such call returns this same instance.
 */
private val a = arrayOfNulls<Any>(0)

/**
 * Copies the elements of [collection] into [array] if it is large enough, otherwise into a new
 * array of the same component type. A `null` is written after the last element when there is room.
 */
fun b(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
  // A null array is rejected even when the collection is empty.
  if (array == null) throw NullPointerException()
  val size = collection.size
  return if (size == 0) {
    // A null at index 0 marks the end of an empty copy when the array has room.
    if (array.size > 0) array[0] = null
    array
  } else {
    val it = collection.iterator()
    // The size said nonzero but iteration yields nothing, so treat the collection as empty.
    if (!it.hasNext()) {
      if (array.size > 0) array[0] = null
      array
    } else {
      var idx = 0
      @Suppress("UNCHECKED_CAST")
      var result = if (size <= array.size) array else java.lang.reflect.Array.newInstance(
        array.javaClass.componentType,
        size
      ) as Array<Any?>

      while (true) {
        result[idx++] = it.next()

        if (idx >= result.size) {
          if (!it.hasNext()) break

          // The collection grew while being copied: enlarge by half, capped near Int.MAX_VALUE
          var newArraySize = idx * 3 + 1 ushr 1
          // Growth is (idx * 3 + 1) ushr 1, e.g. idx 10 gives 15; a value not above idx means the
          // product overflowed, so use the cap, or fail once idx already reaches it.
          if (newArraySize <= idx) {
            if (idx >= 2147483645) throw OutOfMemoryError()
            newArraySize = 2147483645
          }
          result = java.util.Arrays.copyOf(result, newArraySize)
        } else if (!it.hasNext()) {
          // The else branch guarantees idx < array.size, so the terminating null always fits.
          if (result === array) {
            array[idx++] = null
            break
          }

          // Fewer elements than size arrived; trim so the result length equals the count read.
          result = java.util.Arrays.copyOf(result, idx)
          break
        }
      }
      result
    }
  }
}

/**
 * Copies the elements of [collection] into a new array sized to the number of elements read.
 */
fun a(collection: Collection<*>): Array<Any?> {
  val size = collection.size
  return if (size == 0) {
    a
  } else {
    val it = collection.iterator()
    if (!it.hasNext()) {
      a
    } else {
      var idx = 0
      var result = arrayOfNulls<Any>(size)

      while (true) {
        result[idx++] = it.next()

        if (idx >= result.size) {
          if (!it.hasNext()) break

          // The collection grew while being copied: enlarge by half, capped near Int.MAX_VALUE
          var newArraySize = idx * 3 + 1 ushr 1
          if (newArraySize <= idx) {
            if (idx >= 2147483645) throw OutOfMemoryError()
            newArraySize = 2147483645
          }
          result = java.util.Arrays.copyOf(result, newArraySize)
        } else if (!it.hasNext()) {
          // Trim to the count actually read when the collection shrank during iteration.
          result = java.util.Arrays.copyOf(result, idx)
          break
        }
      }
      result
    }
  }
}
