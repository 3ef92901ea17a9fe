package app.bits;

import java.util.Arrays;

/**
 * A simple array of bits, represented compactly by an array of ints internally.
 */
public final class BitArray implements Cloneable {

  /**
   * Bit i lives in word i / 32 at position i % 32, lowest first; bit 37 is bit 5 of word 1.
   */
  private int[] bits;
  private int size;

  public BitArray() {
    this.size = 0;
    this.bits = new int[1];
  }

  /**
   * Grows to exactly the words needed. New words start zeroed, so appendBit only has to set ones.
   */
  private void ensureCapacity(int size) {
    if (size > bits.length * 32) {
      int[] newBits = makeArray(size);
      System.arraycopy(bits, 0, newBits, 0, bits.length);
      bits = newBits;
    }
  }

  private static int[] makeArray(int size) {
    return new int[(size + 31) / 32];
  }

  /**
   * @param value {@code true} for 1, {@code false} for 0
   */
  public void appendBit(boolean value) {
    ensureCapacity(size + 1);
    if (value) {
      bits[size / 32] |= 1 << (size & 0x1F);
    }
    size++;
  }

  public void appendBitArray(BitArray other) {
    int otherSize = other.size;
    ensureCapacity(size + otherSize);
    for (int i = 0; i < otherSize; i++) {
      appendBit(other.get(i));
    }
  }

  public void appendBits(int value, int numBits) {
    if (numBits < 0 || numBits > 32) {
      throw new IllegalArgumentException("Num bits must be between 0 and 32");
    }
    ensureCapacity(size + numBits);
    // Copies the low numBits of value, most significant first; appendBits(5, 3) appends 1, 0, 1.
    for (int numBitsLeft = numBits; numBitsLeft > 0; numBitsLeft--) {
      appendBit(((value >> (numBitsLeft - 1)) & 0x01) == 1);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof BitArray)) {
      return false;
    }
    BitArray other = (BitArray) o;
    return size == other.size && Arrays.equals(bits, other.bits);
  }

  @Override
  public BitArray clone() {
    return new BitArray(bits.clone(), size);
  }

  @Override
  public int hashCode() {
    return 31 * size + Arrays.hashCode(bits);
  }

  public boolean get(int i) {
    return (bits[i / 32] & (1 << (i & 0x1F))) != 0;
  }

  /**
   * @return The number of bits in the bit array
   */
  public int getSize() {
    return size;
  }

  /**
   * @return Number of bits assuming they're split into 8-bit blocks of one byte
   */
  public int getSizeInBytes() {
    return (size + 7) / 8;
  }

  /**
   * Writes numBytes bytes starting at bitOffset. The first bit of each group of eight lands in bit
   * 7 of its byte.
   */
  public void toBytes(int bitOffset, byte[] array, int offset, int numBytes) {
    for (int i = 0; i < numBytes; i++) {
      int theByte = 0;
      for (int j = 0; j < 8; j++) {
        if (get(bitOffset)) {
          theByte |= 1 << (7 - j);
        }
        bitOffset++;
      }
      array[offset + i] = (byte) theByte;
    }
  }


  /**
   * Both arrays must hold the same number of bits; the words are combined in place.
   */
  public void xor(BitArray other) {
    if (size != other.size) {
      throw new IllegalArgumentException("Sizes don't match");
    }
    for (int i = 0; i < bits.length; i++) {
      // The last int could be incomplete (i.e. not have 32 bits in it) but there is no problem since 0 XOR 0 = 0.
      bits[i] ^= other.bits[i];
    }
  }

  @Override
  public String toString() {
    // One char per bit plus a space before each group of eight.
    StringBuilder result = new StringBuilder(size + size / 8 + 1);
    for (int i = 0; i < size; i++) {
      if ((i & 0x07) == 0) {
        result.append(' ');
      }
      result.append(get(i) ? 'X' : '.');
    }
    return result.toString();
  }

  /**
   * Uses the given word array as is, which is why clone passes its own copy.
   */
  BitArray(int[] bits, int size) {
    this.bits = bits;
    this.size = size;
  }
}
