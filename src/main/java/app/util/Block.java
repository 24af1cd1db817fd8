/*
 * Chunk of CHUNK_SIZE object slots with a fill count and next link.
 */
package app.util;

final class Block {

    /* package scope */
    Object[] values = new Object[ObjectStack.CHUNK_SIZE];

    short size = 0;

    public Block next = null;

    Block(ObjectStack owner) {
    }
}
