/*
 * Writes a Member and everything reachable from it as bracketed [name=value] text, walking the
 * member graph with an explicit stack instead of recursion. A DefaultMember is read through its
 * own iterator and keyAt, other members through MethodCall field reflection. Primitives become
 * plain values, TextBuffer values are quoted, and Member values open a nested bracket that closes
 * when their entries run out. An optional RuleParser can rewrite class and member names, and names
 * starting with '@' can be encoded.
 */
package neat.loader;

import neat.cache.MethodCall;
import neat.pool.Errors;
import neat.pool.ObjectStack;
import neat.pool.OrderConstraint;
import neat.pool.Poolable;
import neat.pool.PooledFixedStringBuilder;
import neat.pool.PooledStringBuilder;
import neat.pool.RuleParser;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

public class TextSerializer implements Recyclable {
	
	private final static TextBuffer TABULATOR = TextBuffer.obtainFrom(decodeString(""));
	private final static TextBuffer CHILD_NAME = TextBuffer.obtainFrom(decodeString(""));
	
	/**
	 * Obtained in reuse and released in recycle; serialize needs it for every member that is not a
	 * DefaultMember.
	 */
	private MethodCall reflector = null;
	
	/**
	 * Adds indentation and line breaks to the output; reuse sets it to true.
	 */
	private boolean prettyPrint;
	private RuleParser nameMapper = null;
	private boolean encodeNames;
	
	public void setPrettyPrint(boolean prettyPrint) {
		this.prettyPrint = prettyPrint;
	}
	
	public void setNameMapper(RuleParser nameMapper) {
		this.nameMapper = nameMapper;
	}
	
	public void setEncodeNames(boolean encodeNames) {
		this.encodeNames = encodeNames;
	}
	
	public TextBuffer serialize(Member source) {
		return serialize(source, source.getName());
	}
	
	/**
	 * Opens with [rootName= and writes the matching ']' when the root's entries run out; each
	 * nested member's bracket is likewise closed when its own entries run out.
	 */
	public TextBuffer serialize(Member source, TextBuffer rootName) {
		if (source == null)
			throw new RuntimeException(decodeString("") + rootName + decodeString(""));
		if (rootName == null)
			throw new RuntimeException(decodeString(""));
		
		
		
		PooledStringBuilder result = PooledFixedStringBuilder.obtainPooled();
		int indentation = 0;
		result.append('[');
		writeName(result, rootName);
		result.append('=');
		if (prettyPrint)
			result.append(Member.NEWLINE);
		
		indentation++;
		// The root always gets a class line [MEMBER_CLASS_CHILD=ClassName] first; nested members
		// get one only when they are DefaultMember.
		boolean newContentBlock = true;
		ObjectStack parentStack = ObjectStack.obtain();
		Member currentMember = source;
		Poolable parameterList = null;
		// Counter for generated child names, shared by the whole walk rather than reset per
		// member: the first unnamed entry is CHILD_NAME followed by 1, the next by 2.
		int lastAddedChild = 1;
		
		
		do {
			if (newContentBlock) {
				newContentBlock = false;
				if (prettyPrint)
					for (int i = 0; i < indentation; i++) {
						result.append(TABULATOR);
					}
				result.append('[');
				result.append(Member.MEMBER_CLASS_CHILD);
				result.append('=');
				writeClassName(result, currentMember.getClass());
				result.append(']');
				if (prettyPrint)
					result.append(Member.NEWLINE);
				
				continue;
			}
			// A fresh entry list is obtained each time a member is entered.
			if (parameterList == null) {
				if (currentMember instanceof DefaultMember)
					parameterList = ((DefaultMember) currentMember).iterator();
				else
					parameterList = reflector.withTarget(currentMember).getFieldList();
			}
			if (parameterList.isInUse()) {
				Object value;
				TextBuffer name;
				if (currentMember instanceof DefaultMember) {
					value = parameterList.getValue();
					
					// Dereferencing here makes a null entry fail with a NullPointerException.
					value.getClass();
					if (value instanceof TextBuffer) {
						name = ((DefaultMember) currentMember).keyAt(parameterList.getSize());
					} else {
						name = ((DefaultMember) currentMember).keyAt(parameterList.getSize());
						// An entry with no key, or whose key is not an accessible field of the
						// member, sets newContentBlock so that a class line is written on the next
						// pass.
						if (name == null)
							newContentBlock = true;
						else if (!reflector.withTarget(currentMember).setFieldName(name).canAccessField())
							newContentBlock = true;
					}
					if (name == null) {
						PooledStringBuilder sb = PooledStringBuilder.obtain();
						sb.append(CHILD_NAME);
						sb.append(lastAddedChild++);
						name = sb.snapshot();
					}
				} else {
					name = (TextBuffer) parameterList.getValue();
					reflector.withTarget(currentMember).setFieldName(name);
					// Fields for which hasFieldValue reports true are skipped without output.
					if (reflector.hasFieldValue())
						continue;
					
					Class returnType = reflector.getFieldType();
					// Primitive fields are written unquoted through the matching TextBuffer
					// converter, and the temporary text is deleted after appending.
					if (returnType.isPrimitive()) {
						if (prettyPrint)
							for (int i = 0; i < indentation; i++) {
								result.append(TABULATOR);
							}
						result.append('[');
						writeMemberName(result, currentMember.getClass(), name);
						result.append('=');
						TextBuffer text;
						if (returnType == Boolean.TYPE)
							text = TextBuffer.fromBoolean(reflector.getBooleanField());
						else if (returnType == Character.TYPE)
							text = TextBuffer.fromChar(reflector.getCharField());
						else if (returnType == Byte.TYPE)
							text = TextBuffer.fromInt(reflector.getByteField());
						else if (returnType == Short.TYPE)
							text = TextBuffer.fromInt(reflector.getShortField());
						else if (returnType == Integer.TYPE)
							text = TextBuffer.fromInt(reflector.getIntField());
						else if (returnType == Long.TYPE)
							text = TextBuffer.fromLong(reflector.getLongField());
						else if (returnType == Float.TYPE)
							text = TextBuffer.fromFloat(reflector.getFloatField());
						else if (returnType == Double.TYPE)
							text = TextBuffer.fromDouble(reflector.getDoubleField());
						else
							throw new RuntimeException(decodeString(""));
						result.append(text);
						text.delete();
						result.append(']');
						if (prettyPrint)
							result.append(Member.NEWLINE);
						continue;
					}
					value = reflector.getField();
				}
				// Text values are quoted and also pass through writeName, so an empty value gives
				// "" and a value starting with '@' may be encoded.
				if (value instanceof TextBuffer) {
					if (prettyPrint)
						for (int i = 0; i < indentation; i++) {
							result.append(TABULATOR);
						}
					result.append('[');
					writeMemberName(result, currentMember.getClass(), name);
					result.append('=');
					result.append('"');
					writeName(result, (TextBuffer) value);
					result.append('"');
					result.append(']');
					if (prettyPrint)
						result.append(Member.NEWLINE);
					
					continue;
				}
				// The member is pushed before its list, so pops at 690 return the list first.
				// Values that are neither text nor Member produce no output.
				if (value instanceof Member) {
					parentStack.push(currentMember);
					parentStack.push(parameterList);
					
					if (prettyPrint)
						for (int i = 0; i < indentation; i++)
							result.append(TABULATOR);
					result.append('[');
					writeMemberName(result, currentMember.getClass(), name);
					result.append('=');
					if (prettyPrint)
						result.append(Member.NEWLINE);
					indentation++;
					currentMember = (Member) value;
					if (currentMember instanceof DefaultMember)
						newContentBlock = true;
					parameterList = null;
				}
				continue;
			}
			// Once the entries are exhausted, the list is freed and this member's bracket is
			// closed one indentation level out.
			parameterList.delete();
			indentation--;
			if (prettyPrint)
				for (int i = 0; i < indentation; i++) {
					result.append(TABULATOR);
				}
			result.append(']');
			if (prettyPrint)
				result.append(Member.NEWLINE);
			// An empty stack means the root was just closed.
			if (parentStack.isEmpty()) {
				parentStack.delete();
				break;
			}
			parameterList = (Poolable) parentStack.pop();
			currentMember = (Member) parentStack.pop();
		} while (true);
		
		return result.snapshot();
	}

	private static Class objectClass;
	
	
	private void writeClassName(PooledStringBuilder result, Class c) {
		// The mapped buffer is duplicated so the delete below frees a private copy rather than the
		// buffer the mapper returned.
		TextBuffer temp = TextBuffer.obtainFrom(c.getName());
	    if (nameMapper != null) {
	    	TextBuffer mapped = nameMapper.resolveValue(temp);
	      if (mapped != null) {
	        temp.delete();
	        temp = mapped.duplicate();
	      }
	    }
	    result.append(temp);
	    temp.delete();
	}
	
	/**
	 * Tries the rule set of the class and then of each superclass, stopping before objectClass or
	 * at null. The first mapping that differs from name is written as it is; otherwise the name
	 * goes through writeName.
	 */
	private void writeMemberName(PooledStringBuilder result, Class c, TextBuffer name) {
		if (nameMapper != null) {
	      Class currentTarget = c;
	      do {
	        TextBuffer temp = TextBuffer.obtainFrom(currentTarget.getName());
	        OrderConstraint ruleSet = nameMapper.findEntry(temp);
	        if (ruleSet != null) {
	          TextBuffer mapped = ruleSet.findRule(name);
	          if ((mapped != null) && (!mapped.equals(name))) {
	            result.append(mapped);
	            return;
	          }
	        }
	        currentTarget = currentTarget.getSuperclass();
	        
	        // Loaded on the first superclass step and then cached in the static field.
	        if (objectClass == null) {
	        	objectClass = loadClass(decodeString(""));
	        }
		      
	      } while ((currentTarget != objectClass) && (currentTarget != null));
	    }
	    writeName(result, name);
	}
	
	/**
	 * Empty names write nothing; with encodeNames on, a name starting with '@' is written as the
	 * encoded-name prefix followed by Errors.encodeName of it.
	 */
	private void writeName(PooledStringBuilder result, TextBuffer name) {
		if (name.getLength() <= 0)
			return;
		if ((encodeNames) && (name.charAt(0) == '@')) {
			result.append(Member.MEMBER_ENCODED_NAME_PREP);
			result.append(Errors.encodeName(name));
		} else
			result.append(name);
	}
	
	private static Class ownClass;
	
	/**
	 * ownClass is still null when this initializer runs, so the class is always looked up by name.
	 */
	private static PooledInstanceFactory pool = new PooledInstanceFactory(ownClass != null ? ownClass
			: (ownClass = loadClass(decodeString(""))));
	
	public static TextSerializer obtain() {
		return (TextSerializer) pool.acquire();
	}
	
	public void delete() {
		pool.release(this);
	}

	/**
	 * Gives each pooled instance a new reflector and the defaults prettyPrint true and encodeNames
	 * false; nameMapper is cleared only in recycle.
	 */
	public void reuse() {
		reflector = MethodCall.obtain();
		prettyPrint = true;
		encodeNames = false;
	}

	public void recycle() {
		reflector.delete();
		reflector = null;
		nameMapper = null;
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
	 * index 6 uses the case-1 key, and applying the method twice restores the input.
	 */
	private static String decodeString(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		do {
			char value = chars[i];
			switch (i % 5) {
				case 0:
					chars[i] = (char) (value ^ 0x63);
					break;

				case 1:
					chars[i] = (char) (value ^ 0x3d);
					break;

				case 2:
					chars[i] = (char) (value ^ 0x66);
					break;

				case 3:
					chars[i] = (char) (value ^ 0x45);
					break;

				default:
					chars[i] = (char) (value ^ 0xa);
					break;
			}
			i++;
		} while (i < chars.length);
		
		return new String(chars);
	}
}
