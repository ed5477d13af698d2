/*
 * Indexes bracketed text of the form [name=value] or [name=[child=...]...] into a flat int table
 * of eight-slot nodes, so that names and values can later be cut out of a private copy of the
 * text. parse runs three passes. The first is a scan that creates nodes and links parents,
 * children and siblings. The second is a tree walk that trims whitespace and surrounding quotes
 * from names and leaf values, and the third maps top-level names to node ids. findNode, nodeName
 * and valueOf read the table afterwards, syntaxError renders the offending line with a caret, and
 * reuse must supply the table and maps before parse or reset run.
 */
package neat.loader;

import neat.pool.PooledHashMap;
import neat.pool.PooledInteger;
import neat.pool.PooledIntStack;
import neat.pool.PooledStringBuilder;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

public class BracketIndex implements Recyclable {
	
	/**
	 * Slot offsets inside one node record. A node is identified by the table index of its first
	 * slot, so node ids are multiples of MEMBER_SIZE. Name and parameter ends are inclusive after
	 * the first parse pass and exclusive after the second.
	 */
	private final static int MEMBER_NAME_OFFSET = 0;
	private final static int MEMBER_NAME_END_OFFSET = 1;
	private final static int MEMBER_PARAMETER_OFFSET = 2;
	private final static int MEMBER_PARAMETER_END_OFFSET = 3;
	private final static int MEMBER_PARENT = 4;
	private final static int MEMBER_CHILD = 5;
	private final static int MEMBER_LAST_CHILD = 6;
	private final static int MEMBER_NEXT = 7;
	private final static int MEMBER_SIZE = 8;
	
	private static final TextBuffer MEMBER_CLASS_CHILD = Member.MEMBER_CLASS_CHILD;
	
	private ObjectLoader source = null;
	
	/**
	 * Private copies of the parsed text and its name, owned by this index and deleted on the next
	 * parse or on recycle; header lets parse skip a repeated call for the same name.
	 */
	TextBuffer content = null;
	TextBuffer header = null;
	PooledIntStack nodeTable = null;
	/**
	 * Counts table slots in use, not nodes: each node adds MEMBER_SIZE, so this is also the id the
	 * next node receives.
	 */
	int nodeCount;
	/**
	 * Head and tail of the top-level sibling list, -1 while empty.
	 */
	int firstNode;
	int lastNode;
	/**
	 * Maps each top-level node name to a PooledInteger holding its node id.
	 */
	PooledHashMap nameMap = null;
	PooledHashMap attributeMap = null;
	/**
	 * Node id of the top-level entry named Member.MEMBER_DEFAULT, or -1.
	 */
	int defaultIndex;
	
	/**
	 * Empties the index but keeps content and header; nameMap must already be non-null, so reuse
	 * has to have run.
	 */
	public void reset() {
		nameMap.deleteAllValues();
		nodeTable.clear();
		nodeCount = 0;
		firstNode = -1;
		lastNode = -1;
	}
	
	/**
	 * If the same name was parsed last, the existing index is kept and text is not read at all.
	 */
	public void parse(TextBuffer name, TextBuffer text) {
		if (name == null)
			throw new RuntimeException(decodeString(""));
		if (text == null)
			throw new RuntimeException(decodeString(""));
		
		if (header != null) {
			if (header.equals(name))
				return;
			
			header.delete();
		}
		// Offsets stored later refer to content, the duplicate, so the index does not depend on
		// the caller's buffer staying alive.
		header = name.duplicate();
		if (content != null)
			content.delete();
		
		
		content = text.duplicate();
		reset();
		
		// First level parsing. Read only basic contents
		int parent = -1;
		int node = -1;
		int position = 0;
		int textLength = text.getLength();
		
		// Each outer pass skips whitespace and ';' comments, then scans to the next '[' or ']'
		// that lies outside quotes.
		while (position < textLength) {
			char c;
			boolean inComment = false;
			
			do {
				c = text.charAt(position);
				// A ';' starts a comment only where a token would start; elsewhere it is ordinary
				// text.
				if (c == ';') {
					inComment = true;
					break;
				}
				if (Character.isWhitespace(c) && ++position < textLength) {
				} else
					break;
			} while (true);
			// The comment runs up to the line break, which the next whitespace skip then consumes.
			if (inComment) {
				do {
					c = text.charAt(position);
					if (c == '\n' || c == '\r') {
						break;
					}
				} while (++position < textLength);
			} else {
				if (position >= textLength)
					break;
				
				int catchedNewLine = 0;
				int state = 0;
				do {
					c = text.charAt(position);
					// A double quote toggles the quoted state, so brackets and '=' between quotes
					// are plain text.
					if (c == '"')
						state ^= 0x1;
					else if (state == 0) {
						if (c == '[') {
							// The name starts right after '['; its end and the parameter start are
							// filled in once the '=' is found below.
							node = nodeCount;
							nodeTable.grow(MEMBER_SIZE);
							nodeCount += MEMBER_SIZE;
							nodeTable.set(node, position + 1);
							nodeTable.set(node + MEMBER_CHILD, -1);
							nodeTable.set(node + MEMBER_LAST_CHILD, -1);
							
							int key;
							// This local shadows the field; the top-level branch reads and updates
							// this.lastNode explicitly.
							int lastNode;
							if (parent != -1) {
								key = nodeTable.get(parent + MEMBER_CHILD);
								
								lastNode = nodeTable.get(parent + MEMBER_LAST_CHILD);
								if (key == -1)
									nodeTable.set(parent + MEMBER_CHILD, node);
								
								nodeTable.set(parent + MEMBER_LAST_CHILD, node);
							} else {
								key = firstNode;
								
								lastNode = this.lastNode;
								if (key == -1)
									firstNode = node;
								this.lastNode = node;
							}
							// Link the new node behind the previous last sibling
							if (lastNode != -1)
								nodeTable.set(lastNode + MEMBER_NEXT, node);
							nodeTable.set(node + MEMBER_NEXT, -1);
							nodeTable.set(node + MEMBER_PARENT, parent);
							break;
						}
						if (c == ']') {
							int child;
							if (parent == -1)
								throw errorAt(position);
							
							// A ']' closes the innermost open node: its parameter ends at the
							// character before ']' and that node's parent becomes current. For
							// "[a=1]" node 0 gets parameter span 3 to 3.
							nodeTable.set(parent + MEMBER_PARAMETER_END_OFFSET, position - 1);
							child = nodeTable.get(parent + MEMBER_PARENT);
							parent = child;
							catchedNewLine = 1;
							break;
						}
						// An '=' outside quotes with no '[' before it is a syntax error.
						if (c == '=')
							throw errorAt(position);
					}
					if (++position >= textLength)
						break;
				} while (true);
				// After ']' the scan resumes past it; after '[' the name is read up to the '='.
				if (catchedNewLine != 0) {
					if (++position >= textLength)
						break;
				} else {
					if (position >= textLength)
						break;
					// No bracket may appear between '[' and '='; once '=' is found, the node
					// becomes the parent of whatever follows it.
					while (++position < textLength) {
						char c2 = text.charAt(position);
						if (c2 == '=') {
							nodeTable.set(node + MEMBER_NAME_END_OFFSET, position - 1);
							nodeTable.set(node + MEMBER_PARAMETER_OFFSET, position + 1);
							parent = node;
							break;
						}
						if (c2 != '[' && c2 != ']')
							continue;
						throw errorAt(position);
					}
					// Steps past '='; text that ends right after '=' is an error.
					if (++position >= textLength)
						throw errorAt(position - 1);
				}
			}
		}
		// Second pass: a preorder walk that trims each name and, for leaves only, each parameter,
		// turning the inclusive ends into exclusive ones.
		if (nodeCount > 0) {
			node = firstNode;
			do {
				int i = nodeTable.get(node + 0);
				int to = nodeTable.get(node + 1);
				int inString = 0;
				do {
					if (i > to)
						throw errorAt(i);

					char c = text.charAt(i);
					if (Character.isWhitespace(c)) {
						i++;
						continue;
					}
					// A quoted name loses its quotes: for ["k" = v] the span 1..4 becomes 2..3,
					// which is just k.
					if (c == '"') {
						inString = 1;
						if (++i >= to)
							throw errorAt(to);
					}
					break;
				} while (true);
				if (inString != 0)
					do {
						if (i > to)
							throw errorAt(to);
						if (text.charAt(to) == '"') {
							to--;
							if (i > to)
								throw errorAt(to);
							break;
						}
						to--;
					} while (true);
				else
					do {
						if (i > to)
							throw errorAt(to);
						if (Character.isWhitespace(text.charAt(to)))
							to--;
						else
							break;
					} while (true);
				nodeTable.set(node + 0, i);
				nodeTable.set(node + 1, to + 1);
				int child = nodeTable.get(node + 5);
				// Nodes with children keep their raw parameter span; only leaves get a trimmed
				// value.
				if (child != -1) {
					node = child;
				} else {
					int i2 = nodeTable.get(node + 2);
					int to2 = nodeTable.get(node + 3);
					boolean inString2 = false;
					do {
						// An empty parameter such as [a=] leaves the start past the end, which is
						// stored as a zero-length span rather than raising an error.
						if (i2 >= to2)
							break;

						char c2 = text.charAt(i2);
						if (Character.isWhitespace(c2)) {
							i2++;
						} else {
							if (c2 == '"') {
								inString2 = true;
								if (++i2 > to2)
									throw errorAt(i2);
							}
							break;
						}
					} while (true);
					if (inString2)
						do {
							if (i2 > to2)
								throw errorAt(to2);
							if (text.charAt(to2) == '"') {
								to2--;
								if (i2 < to2)
									;
								break;
							}
							to2--;
						} while (true);
					else
						do {
							if (i2 >= to2)
								break;

							if (Character.isWhitespace(text.charAt(to2)))
								to2--;
							else
								break;
						} while (true);
					nodeTable.set(node + 2, i2);
					nodeTable.set(node + 3, to2 + 1);
					// Moves to the next sibling, or climbs to the nearest ancestor that has one.
					// Ancestors were trimmed before their children, so none is processed twice,
					// and reaching -1 ends the walk.
					do {
						int next = nodeTable.get(node + MEMBER_NEXT);
						if (next != -1) {
							node = next;
							break;
						}
						node = nodeTable.get(node + MEMBER_PARENT);
					} while (node != -1);
					if (node == -1)
						break;
				}
			} while (true);
		}
		
		// Create map of nodes.
		if (nodeCount > 0) {
			// Third pass: only the top-level sibling list goes into nameMap.
			node = firstNode;
			do {
				TextBuffer key = nodeName(node);
				PooledInteger value = (PooledInteger) nameMap.get(key);
				if (value == null) {
					value = PooledInteger.obtain(node);
					nameMap.remove(key, value);
				} else {
					// A repeated name overwrites the stored id, so the last occurrence wins. The
					// new key is freed because the map already holds an equal one.
					value.setValue(node);
					key.delete();
				}
				
				node = nodeTable.get(node + MEMBER_NEXT);
			} while (node != -1);
		}
		PooledInteger value = (PooledInteger) nameMap.get(Member.MEMBER_DEFAULT);
		if (value == null)
			defaultIndex = -1;
		else
			defaultIndex = value.getValue();
	}
	
	/**
	 * Linear search of the parent's direct children by trimmed name, returning the child id or -1;
	 * each temporary name buffer is deleted after the comparison.
	 */
	int findNode(int parent, TextBuffer find) {
		if (parent >= nodeCount)
			return -1;
		for (int node = nodeTable.get(parent + MEMBER_CHILD);
				node != -1; node = nodeTable.get(node + MEMBER_NEXT)) {
			TextBuffer name = nodeName(node);
			boolean isEqual = name.equals(find);
			name.delete();
			if (isEqual)
				return node;
		}
		
		return -1;
	}
	
	/**
	 * Returns a new buffer that the caller must delete, or null for an id outside the table.
	 */
	TextBuffer nodeName(int node) {
		if ((node < 0) || (node >= nodeCount))
			return null;
		int startPos = nodeTable.get(node);
		int endPos = nodeTable.get(node + 1);
		return content.substring(startPos, endPos);
	}
	
	/**
	 * Only leaves have a value; a node with children yields null.
	 */
	TextBuffer valueOf(int node) {
		if ((node < 0) || (node >= nodeCount))
			return null;
		if (nodeTable.get(node + MEMBER_CHILD) == -1) {
			int startPos = nodeTable.get(node + 2);
			int endPos = nodeTable.get(node + 3);
			return content.substring(startPos, endPos);
		}
		return null;
	}
	
	/**
	 * Message text is followed by the count of Member.NEWLINE occurrences before position, the
	 * line containing position, and a caret under its column. If the only break in a
	 * five-character content is at offset 2 and position is 4, the count is 1, the line starts at
	 * 3 and one space precedes the caret.
	 */
	RuntimeException syntaxError(String message, int position) {
		if (content == null)
			return new RuntimeException(decodeString(""));
		int lineNumber = 0;
		int startLine = 0;
		int lastLine = 0;
		int endPos = content.getLength();
		if (position >= endPos)
			position = endPos - 1;
		lastLine = 0;
		// Each pass moves startLine past a break found before position; the loop stops at the
		// first break at or after position and leaves lastLine on it.
		do {
			startLine = lastLine;
			lastLine = content.indexOfFrom(Member.NEWLINE, lastLine);
			if (lastLine >= 0 && lastLine < position) {
				lineNumber++;
				lastLine++;
				if (lastLine >= endPos)
					break;
			} else
				break;
		} while (true);
		// With no break after position, the line runs to the end of content.
		if (lastLine < 0)
			lastLine = content.getLength() - 1;
		PooledStringBuilder sb = PooledStringBuilder.obtain();
		sb.append(message + decodeString("") + lineNumber + decodeString(""));
		
		// Display the line with the error
		sb.append(content.substring(startLine, lastLine));
		sb.append(Member.NEWLINE);
		for (int i = position - startLine; i > 0; i--) {
			sb.append(' ');
		}
		sb.append('^');
		
		return new RuntimeException(sb.snapshot().toString());
	}
	
	/**
	 * Points the error at the node's name start.
	 */
	RuntimeException syntaxErrorAtNode(String text, int node) {
		return syntaxError(text, nodeTable.get(node));
	}
	
	RuntimeException errorAt(int position) {
		return syntaxError(decodeString(""), position);
	}
	
	
	
	private static Class ownClass;
	
	/**
	 * ownClass is still null when this initializer runs, so the class is always looked up by name
	 * here.
	 */
	private static PooledInstanceFactory pool = new PooledInstanceFactory(ownClass != null ? ownClass
			: (ownClass = loadClass(decodeString(""))));
	
	/**
	 * Takes an instance from the shared pool and binds it to source.
	 */
	public static BracketIndex obtain(ObjectLoader source) {
		BracketIndex result = (BracketIndex) pool.acquire();
		result.source = source;
		return result;
	}
	
	public void delete() {
		pool.release(this);
	}
	
	/**
	 * Allocates the node table and both maps; parse, reset and recycle dereference them, so this
	 * must run first.
	 */
	public void reuse() {
		source = null;
		nodeTable = PooledIntStack.obtainWithCapacity(25);
		nodeCount = 0;
		firstNode = -1;
		
		nameMap = PooledHashMap.obtain();
		attributeMap = PooledHashMap.obtain();
		defaultIndex = -1;
	}
	
	/**
	 * reset has already freed nameMap's values, so only the map itself is deleted, while
	 * attributeMap's values are freed explicitly.
	 */
	public void recycle() {
		reset();
		if (content != null) {
			content.delete();
			content = null;
		}
		if (header != null) {
			header.delete();
			header = null;
		}
		
		nodeTable.delete();
		nodeTable = null;
		
		nameMap.delete();
		nameMap = null;
		attributeMap.deleteAllValues();
		attributeMap.delete();
		attributeMap = null;
		
		source = null;
	}
	
	/**
	 * Turns a missing class into a NoClassDefFoundError that carries the original message.
	 */
	static Class loadClass(String c) {
		try {
			return Class.forName(c);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
	
	/**
	 * Each character is XORed with one of five keys chosen by its index modulo 5; for example,
	 * index 7 uses the case-2 key, and applying the method twice restores the input.
	 */
	private static String decodeString(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		do {
			char value = chars[i];
			switch (i % 5) {
				case 0:
					chars[i] = (char) (value ^ 0x64);
					break;

				case 1:
					chars[i] = (char) (value ^ 0x4a);
					break;

				case 2:
					chars[i] = (char) (value ^ 0x5f);
					break;

				case 3:
					chars[i] = (char) (value ^ 0x02);
					break;

				default:
					chars[i] = (char) (value ^ 0x37);
					break;
			}
			i++;
		} while (i < chars.length);
		
		return new String(chars);
	}
}
