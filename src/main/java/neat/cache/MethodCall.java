/*
 * Wraps reflective access to one target object or class: bind records the target and fetches its
 * ClassInfo from a per-instance cache, a method name and typed arguments are collected, and
 * prepare resolves them into a MethodRef that invoke calls. Field access follows a parallel path:
 * setFieldName resolves a FieldRef at once, and the typed getters and setters read or write
 * through it. Each change of class, name or argument drops the resolved reference, so lookups
 * happen again on the next use. Instances come from a shared pool through obtain and delete, with
 * reuse and recycle setting up and tearing down the caches.
 */
package neat.cache;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import neat.pool.Poolable;
import neat.pool.PooledHashMap;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

public class MethodCall implements Recyclable {

    /**
     * Shared by all instances and built in the static initializer; the field initializers below
     * call it too, so it exists before any instance is made.
     */
    private static PooledInstanceFactory pool;
    public static final int DEFAULT_CAPACITY = 2;
    public static final int DEFAULT_ARG_CAPACITY = 2;
    private boolean cached;
    private Object target;
    private Class targetClass;
    private ClassInfo classInfo;
    /**
     * Per-instance map from Class to ClassInfo that bind consults; it is transient, so readObject
     * and reuse each obtain a fresh map and recycle deletes its values and the map.
     */
    private transient PooledHashMap classCache;
    /**
     * Per-instance map that withClassName consults with the caller's buffer before loading a class
     * by name.
     */
    private transient PooledHashMap nameCache;
    private TextBuffer methodName;
    /**
     * Method lookup result for the current class, name and argument types; null means prepare must
     * look it up again.
     */
    private MethodRef prepared;
    /**
     * Indexed by argument count: slot n holds an array of exactly n entries, which is passed to
     * the method call so that no array is built per invocation. It starts empty and grows in
     * invoke.
     */
    private Object[] argBuffers[] = pool.newObjectMatrix(0);
    /**
     * Parallel to argTypes, and only the first argCount entries are meaningful; both start with
     * room for two arguments.
     */
    private Object argValues[] = pool.newObjectArray(2);
    private Class argTypes[] = pool.newClassArray(2);
    private int argCount;
    private TextBuffer fieldName;
    private FieldRef fieldAccessor;
    private static Class holderClass;
    public static boolean debug;

    /**
     * The runtime class of the object, not a declared type, drives later lookups; a null argument
     * fails on getClass.
     */
    public MethodCall withTarget(Object target) {
        bind(target, target.getClass());
        return this;
    }

    /**
     * Class-only binding: target becomes null, so invoke and the field accessors pass null as the
     * receiver.
     */
    public MethodCall withClass(Class target) {
        bind(null, target);
        return this;
    }

    /**
     * A class that cannot be loaded becomes a RuntimeException whose message includes the
     * requested name.
     */
    public MethodCall withClassName(TextBuffer className) {
        Class type = (Class)nameCache.get(className);
        if(type == null) {
            try {
                type = Class.forName(className.toString());
            }
            catch(ClassNotFoundException e) {
                throw new RuntimeException(decodeText("") + className.toString() + decodeText(""));
            }
            nameCache.remove(className.duplicate(), type);
        }
        return withClass(type);
    }

    /**
     * The target is always replaced, but lookup state resets only when the class differs, so
     * rebinding another instance of the same class keeps the method name, prepared method,
     * arguments and field accessor. A new class takes its ClassInfo from classCache or obtains
     * one, then clears the method and field selections.
     */
    private void bind(Object target, Class targetClass) {
        this.target = target;
        if(this.targetClass != targetClass) {
            this.targetClass = targetClass;
            classInfo = (ClassInfo)classCache.get(targetClass);
            if(classInfo == null) {
                classInfo = ClassInfo.obtain(targetClass);
                classCache.remove(targetClass, classInfo);
            }
            clearMethodName();
            clearFieldInfo();
        }
    }

    public Object getTarget() {
        return target;
    }

    public Class getTargetClass() {
        return targetClass;
    }

    public MethodCall clearMethodName() {
        if(methodName != null) {
            methodName.delete();
            methodName = null;
        }
        prepared = null;
        return this;
    }

    private void clearPrepared() {
        prepared = null;
    }

    /**
     * Passing the same buffer instance already held keeps it and only drops the prepared lookup;
     * any other buffer is duplicated, so the caller keeps ownership of its own. Either way the
     * arguments are cleared, so set the name before adding arguments.
     */
    public MethodCall setMethodName(TextBuffer methodName) {
        if(this.methodName != methodName) {
            clearMethodName();
            this.methodName = methodName.duplicate();
        } else {
            clearPrepared();
        }
        return clearArguments();
    }

    public MethodCall setMethodName(String methodName) {
        clearMethodName();
        this.methodName = TextBuffer.obtainFrom(methodName);
        return clearArguments();
    }

    /**
     * Uses the simple name that ClassInfo reports as the method name.
     */
    public MethodCall useDefaultMethod() {
        return setMethodName(classInfo.getSimpleName());
    }

    /**
     * Only the used slots are nulled, which releases their references; the arrays keep their grown
     * size.
     */
    public MethodCall clearArguments() {
        clearPrepared();
        for(int i = 0; i < argCount; i++) {
            argValues[i] = null;
            argTypes[i] = null;
        }
        argCount = 0;
        return this;
    }

    /**
     * Null is rejected because its type cannot be taken from the value; addTypedArgument with an
     * explicit class takes the value without that check.
     */
    public MethodCall addArgument(Object arg) {
        if(arg == null) {
            throw new IllegalArgumentException(decodeText(""));
        } else {
            return addTypedArgument(arg.getClass(), arg);
        }
    }

    /**
     * The primitive overloads record the primitive class, such as Boolean.TYPE, with a boxed
     * value, so the lookup sees a primitive parameter type instead of the wrapper class.
     */
    public MethodCall addArgument(boolean arg) {
        return addTypedArgument(Boolean.TYPE, new Boolean(arg));
    }

    public MethodCall addArgument(byte arg) {
        return addTypedArgument(Byte.TYPE, new Byte(arg));
    }

    public MethodCall addArgument(char arg) {
        return addTypedArgument(Character.TYPE, new Character(arg));
    }

    public MethodCall addArgument(short arg) {
        return addTypedArgument(Short.TYPE, new Short(arg));
    }

    public MethodCall addArgument(int arg) {
        return addTypedArgument(Integer.TYPE, new Integer(arg));
    }

    public MethodCall addArgument(long arg) {
        return addTypedArgument(Long.TYPE, new Long(arg));
    }

    public MethodCall addArgument(float arg) {
        return addTypedArgument(Float.TYPE, new Float(arg));
    }

    public MethodCall addArgument(double arg) {
        return addTypedArgument(Double.TYPE, new Double(arg));
    }

    /**
     * Appends at argCount. When the argument no longer fits, both arrays are replaced by pooled
     * arrays of size argCount + 2 and the old ones are released. For example, with a capacity of 2
     * the third argument makes argCount 3, so arrays of length 5 receive the two old entries.
     */
    public MethodCall addTypedArgument(Class klass, Object arg) {
        clearPrepared();
        int nextValuePosition = argCount++;
        if(argCount > argValues.length) {
            int i = argCount + 2;
            Class atypes[] = pool.newClassArray(i);
            System.arraycopy(argTypes, 0, atypes, 0, argTypes.length);
            pool.releaseObjectArray(argTypes);
            argTypes = atypes;
            Object temp[] = pool.newObjectArray(i);
            System.arraycopy(argValues, 0, temp, 0, argValues.length);
            pool.releaseObjectArray(argValues);
            argValues = temp;
        }
        argTypes[nextValuePosition] = klass;
        argValues[nextValuePosition] = arg;
        return this;
    }

    /**
     * The lookup is lazy and stays cached until a name, argument or class change clears it; a
     * missing class or method name throws instead.
     */
    private void prepare() {
        if(prepared != null) {
            return;
        }
        if(target == null && targetClass == null) {
            throw new RuntimeException(decodeText(""));
        }
        if(methodName == null) {
            throw new RuntimeException(decodeText(""));
        }
        // Only the first argCount types are meaningful, so the count is passed along with the
        // array.
        prepared = classInfo.findMethod(methodName, argTypes, argCount);
    }

    /**
     * Returns false when no matching method is found, but still throws when no class or name is
     * set.
     */
    public boolean canInvoke() {
        prepare();
        return prepared.exists();
    }

    private void checkInvocable() {
        if(prepared == null || !prepared.exists()) {
            throw new IllegalArgumentException(decodeText("") + methodName + "");
        }
        else {
            return;
        }
    }

    /**
     * Runs prepare and fails with IllegalArgumentException when no method matched. It then calls
     * the method on target with a pooled array holding exactly argCount entries.
     */
    public Object invoke() {
        prepare();
        checkInvocable();
        // Grows when no slot exists for this count yet. For example, argCount 3 with an empty
        // matrix creates five slots of lengths 0 to 4 and uses slot 3.
        if(argCount >= argBuffers.length) {
            int l = argBuffers.length;
            int i1 = argCount + 2;
            Object atemp[][] = pool.newObjectMatrix(i1);
            System.arraycopy(argBuffers, 0, atemp, 0, argBuffers.length);
            pool.releaseObjectArray(argBuffers);
            argBuffers = atemp;
            // each buffer slot holds exactly as many entries as its index
            for(int i = l; i < i1; i++) {
                argBuffers[i] = pool.newObjectArray(i);
            }
        }
        Object values[] = argBuffers[argCount];
        for(int j = 0; j < argCount; j++) {
            values[j] = argValues[j];
        }
        Object ret = prepared.invoke(target, values);
        // Clearing the borrowed array afterwards keeps it from holding argument objects between
        // calls.
        for(int k = 0; k < argCount; k++) {
            values[k] = null;
        }
        return ret;
    }

    public MethodCall clearFieldInfo() {
        if(fieldName != null) {
            fieldName.delete();
            fieldName = null;
        }
        fieldAccessor = null;
        return this;
    }

    /**
     * The name is resolved at once, so a class must be bound first or this throws; binding a
     * different class later clears the field selection.
     */
    public MethodCall setFieldName(TextBuffer fieldName) {
        clearFieldInfo();
        this.fieldName = fieldName.duplicate();
        prepareField();
        return this;
    }

    public MethodCall setFieldName(String fieldName) {
        clearFieldInfo();
        this.fieldName = TextBuffer.obtainFrom(fieldName);
        prepareField();
        return this;
    }

    private void prepareField() {
        if(fieldAccessor != null) {
            return;
        }
        if(target == null && targetClass == null) {
            throw new RuntimeException(decodeText(""));
        }
        if(fieldName == null) {
            throw new RuntimeException(decodeText(""));
        }
        fieldAccessor = classInfo.findField(fieldName);
    }

    /**
     * Like canInvoke: returns false when the field is not found, and throws when no class or name
     * is set.
     */
    public boolean canAccessField() {
        prepareField();
        return fieldAccessor.exists();
    }

    /**
     * Guard for every field getter and setter below: it throws unless setFieldName found an
     * existing field.
     */
    private void checkField() {
        if(fieldAccessor == null || !fieldAccessor.exists()) {
            throw new IllegalArgumentException(decodeText("") + targetClass + decodeText("") + fieldName + "");
        }
        else {
            return;
        }
    }

    /**
     * Both listings come straight from ClassInfo and need only a bound class, not a field name.
     */
    public Poolable getFieldList() {
        if(target == null && targetClass == null) {
            throw new RuntimeException(decodeText(""));
        }
        else {
            return classInfo.getFieldNames();
        }
    }

    public PooledHashMap getFieldInfo() {
        if(target == null && targetClass == null) {
            throw new RuntimeException(decodeText(""));
        }
        else {
            return classInfo.getFieldsByType();
        }
    }

    public Object getField() {
        checkField();
        return fieldAccessor.getValue(target);
    }

    /**
     * Reports whether the selected field is static, as the accessor tells it.
     */
    public boolean hasFieldValue() {
        checkField();
        return fieldAccessor.isStatic();
    }

    /**
     * The typed getters read from target, which is null after withClass or withClassName.
     */
    public boolean getBooleanField() {
        checkField();
        return fieldAccessor.getBoolean(target);
    }

    public byte getByteField() {
        checkField();
        return fieldAccessor.getByte(target);
    }

    public char getCharField() {
        checkField();
        return fieldAccessor.getChar(target);
    }

    public double getDoubleField() {
        checkField();
        return fieldAccessor.getDouble(target);
    }

    public float getFloatField() {
        checkField();
        return fieldAccessor.getFloat(target);
    }

    public int getIntField() {
        checkField();
        return fieldAccessor.getInt(target);
    }

    public long getLongField() {
        checkField();
        return fieldAccessor.getLong(target);
    }

    public short getShortField() {
        checkField();
        return fieldAccessor.getShort(target);
    }

    public Class getFieldType() {
        checkField();
        return fieldAccessor.getType();
    }

    /**
     * The setters write through the accessor to target; with a class-only binding, target is null.
     */
    public void setField(Object value) {
        checkField();
        fieldAccessor.setValue(target, value);
    }

    public void setField(boolean value) {
        checkField();
        fieldAccessor.setBoolean(target, value);
    }

    public void setField(byte value) {
        checkField();
        fieldAccessor.setByte(target, value);
    }

    public void setField(char value) {
        checkField();
        fieldAccessor.setChar(target, value);
    }

    public void setField(double value) {
        checkField();
        fieldAccessor.setDouble(target, value);
    }

    public void setField(float value) {
        checkField();
        fieldAccessor.setFloat(target, value);
    }

    public void setField(int value) {
        checkField();
        fieldAccessor.setInt(target, value);
    }

    public void setField(long value) {
        checkField();
        fieldAccessor.setLong(target, value);
    }

    public void setField(short value) {
        checkField();
        fieldAccessor.setShort(target, value);
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject();
    }

    /**
     * The caches are transient, so they are rebuilt empty after deserialization; without this,
     * bind and withClassName would meet null maps.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        classCache = PooledHashMap.obtain();
        nameCache = PooledHashMap.obtain();
    }

    public static MethodCall obtain() {
        return (MethodCall)pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    /**
     * Gives the instance fresh empty caches, which recycle later deletes, so this must run before
     * any bind.
     */
    public void reuse() {
        classCache = PooledHashMap.obtain();
        nameCache = PooledHashMap.obtain();
    }

    /**
     * Deletes the cached values, both caches and the owned method and field name buffers; argument
     * slots below argCount are nulled.
     */
    public void recycle() {
        target = null;
        targetClass = null;
        classInfo = null;
        classCache.deleteAllValues();
        classCache.delete();
        classCache = null;
        nameCache.deleteAllValues();
        nameCache.delete();
        nameCache = null;
        prepared = null;
        if(methodName != null) {
            methodName.delete();
            methodName = null;
        }
        for(int i = 0; i < argCount; i++) {
            argValues[i] = null;
        }
        fieldAccessor = null;
        if(fieldName != null) {
            fieldName.delete();
            fieldName = null;
        }
    }

    /**
     * Converts the checked ClassNotFoundException into NoClassDefFoundError so the static
     * initializer can call it.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    static 
    {
        // holderClass is loaded by name on first use and kept, and the pool is built from it.
        pool = new PooledInstanceFactory(holderClass != null ? holderClass : (holderClass = loadClass(decodeText(""))));
    }

    // XOR-decodes an obfuscated string literal with a five-step key
    private static String decodeText(String v) {
        char chars[] = v.toCharArray();
        int len = chars.length;
        int index = 0;
        boolean looping = len > 1;
        while(true) {
            if(looping) {
                if(index >= len) {
                    return new String(chars);
                }
                looping = false;
                continue;
            }
            char value[] = chars;
            int position = index;
            // Each pass converts one character and sets looping, so the outer loop checks index
            // against len before the next one.
            while(true) {
                char c = value[position];
                int key;
                // The key repeats every five characters; for example, index 7 takes the index % 5
                // == 2 case.
                switch(index % 5) {
                    case 0:
                        key = 34;
                        break;
                    case 1:
                        key = 25;
                        break;
                    case 2:
                        key = 70;
                        break;
                    case 3:
                        key = 120;
                        break;
                    default:
                        key = 70;
                        break;
                }
                value[position] = (char)(c ^ key);
                index++;
                if(len != 0) {
                    looping = true;
                    break;
                }
                value = chars;
                position = len;
            }
        }
    }
}
