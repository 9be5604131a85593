/*
 * Base type for packet bodies: get_length reports a body's size in bytes and build_data writes its
 * bytes into a caller's buffer at a given offset.
 */
package ru.p5277.cip.bus5277;

public abstract class Body {
    abstract byte get_length();
    abstract void build_data(int l_offset, byte[] l_data);
}
