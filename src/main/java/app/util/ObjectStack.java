/*
 * Pushes fill the top Block up to CHUNK_SIZE slots, then link a new block in front of it. A pop
 * that empties a block moves that block onto the static freeChunks list, which newChunk draws from
 * before allocating. The pool is shared by every instance, and clearPool drops it.
 */
package app.util;

// Stack of objects kept in fixed-size blocks; emptied blocks are pooled
// for reuse by all stacks.
public final class ObjectStack {
	private Block top = null;
	static int CHUNK_SIZE = 5;

	static private Block freeChunks = null;
	
	public static void clearPool() {
		freeChunks = null;
	}

	public final void push(Object value) {
		if (top == null) {
			top = newChunk();
		}

		if (top.size == CHUNK_SIZE) {
			Block tmp;
			tmp = newChunk();
			tmp.next = top;
			top = tmp;
		}

		top.values[top.size++] = value;
	}

	public final Object pop() {
		Object value;
		if (top == null) {
			return null;
		} else if (top.size == 0) {
			System.out.println("Should not happen");
			Block block = top;
			top = top.next;
			block.next = freeChunks;
			freeChunks = block;
			return pop();
		}

		value = top.values[--top.size];
		// Clearing the slot lets the popped object be collected while the block waits in the pool.
		top.values[top.size] = null;
		if (top.size == 0) {
			Block block = top;
			top = block.next;
			block.next = freeChunks;
			freeChunks = block;
		}

		if (top != null && top.size == 0) {
			System.out.println("Strange");
		}
		return value;
	}


	private Block newChunk() {
		if (freeChunks == null)
			return new Block(this);

		Block block = freeChunks;
		freeChunks = freeChunks.next;
		block.next = null;
		
		return block;
	}
}
