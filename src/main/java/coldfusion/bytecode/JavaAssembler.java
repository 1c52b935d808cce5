/*
 * Collects one class at a time in memory and writes it with ASM only when getBytes is called.
 * startClass resets all per-class state and adds the no-argument constructor; implementMethod or
 * setMethod then picks the current method, and each emitting call appends an Insn to that method's
 * code list and returns it. Branch targets, switch cases, catch ranges and line numbers refer to
 * these Insn objects, so they may be set in any order before getBytes. writeMethod then maps each
 * marker to the next real instruction, makes ASM Labels only where something refers to them, and
 * replays the list.
 */
package coldfusion.bytecode;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Builds one class file at a time, on ASM. Code is collected per method as a list of
 * instructions and written out by getBytes, so branches, switches, subroutine calls and exception
 * ranges may be patched after they are emitted.
 *
 * Labels are plain Objects: every emitting method returns the first instruction it wrote, and
 * label() returns a marker at the current position. Any of them may be used as a branch target,
 * a range bound or a line number position. Locals, fields and generated methods are handed out as
 * opaque Objects too.
 *
 * The class file version is 49, with no stack map frames, because the code uses jsr/ret and
 * because ClassReader understands only the older constant pool kinds.
 */
public class JavaAssembler {

    public static final Object compileLock = new Object();

    public static final int CLASS_VERSION = Opcodes.V1_5;

    /**
     * Shorthand Class constants; void.class is the type that pop, cast and mreturn treat as no
     * value.
     */
    public static final Class voidClass = void.class;
    public static final Class booleanClass = boolean.class;
    public static final Class byteClass = byte.class;
    public static final Class charClass = char.class;
    public static final Class shortClass = short.class;
    public static final Class intClass = int.class;
    public static final Class longClass = long.class;
    public static final Class floatClass = float.class;
    public static final Class doubleClass = double.class;
    public static final Class ObjectClass = Object.class;
    public static final Class StringClass = String.class;
    public static final Class ClassClass = Class.class;
    public static final Class ThrowableClass = Throwable.class;
    public static final Class BigDecimalClass = BigDecimal.class;

    // ------------------------------------------------------------------ class state

    private String className;
    /**
     * Internal (slash separated) names of the superclass and interfaces, as ClassWriter.visit
     * expects them.
     */
    private String superName;
    private String[] interfaceNames;
    /**
     * Access flags of the class, with ACC_SUPER always added.
     */
    private int classAccess;
    /**
     * Source file name for visitSource; null writes none.
     */
    private String sourceFile;
    /**
     * Methods in declaration order, which is the order getBytes writes them, the constructor
     * first.
     */
    private List methods = new ArrayList();
    /**
     * Name to method for setMethod; an overload declared later replaces the earlier one here, so
     * setMethod reaches only the last method of a name.
     */
    private Map methodsByName = new HashMap();
    private List fields = new ArrayList();
    /**
     * The method that all emitting calls append to; null until implementMethod or setMethod picks
     * one.
     */
    private MethodInfo current;
    /**
     * Numbers the generated names __field0, __field1 and so on; names given by the caller do not
     * advance it.
     */
    private int fieldCounter;
    /**
     * Increasing stamp handed out by addLineNumber, so writeMethod can tell which of two line
     * numbers for one position was set later.
     */
    private int lineSeq;

    public JavaAssembler() {
    }

    // ------------------------------------------------------------------ internal model

    private static final int MARK = 0, OP = 1, INT = 2, VAR = 3, TYPE = 4, FIELD = 5, METHOD = 6,
            JUMP = 7, LDC = 8, SWITCH = 9;

    /** One instruction, or a position marker. Also serves as a label. */
    private static final class Insn {
        /**
         * One of the kind constants; MARK emits nothing and only marks a position.
         */
        final int kind;
        int opcode;
        /**
         * Operand of an INT instruction (bipush, sipush, newarray), or the increment of an iinc.
         */
        int operand;
        Local var;
        /**
         * For TYPE, FIELD and METHOD instructions owner holds the internal name or array
         * descriptor; name, desc and itf complete field and method references.
         */
        String owner;
        String name;
        String desc;
        boolean itf;
        Object cst;
        /**
         * Branch target of a JUMP; it may stay null until setTarget, but getBytes refuses a branch
         * still without one.
         */
        Object target;
        /**
         * Sorted keys, their targets and the default of a SWITCH, all filled in by
         * setSwitchTargets.
         */
        int[] keys;
        Object[] targets;
        Object dflt;
        /**
         * Set by add: the owning method and the index in its code list, which position checks
         * before the Insn is used as a label.
         */
        MethodInfo method;
        int index;
        /**
         * Source line recorded for this position, -1 for none, with the stamp of the call that set
         * it.
         */
        int line = -1;
        int lineSeq;

        Insn(int kind, int opcode) {
            this.kind = kind;
            this.opcode = opcode;
        }

        public String toString() {
            return "insn#" + index + (method != null ? " in " + method.name : "");
        }
    }

    /** A local variable slot of the method that created it. */
    private static final class Local {
        /**
         * The JVM slot; a long or double also takes the following slot, which is why nextLocal
         * advances by the type's size.
         */
        final int index;
        /**
         * The type decides which load and store opcodes are emitted.
         */
        final Type type;
        final String name;

        Local(int index, Type type, String name) {
            this.index = index;
            this.type = type;
            this.name = name;
        }

        public String toString() {
            return "local " + name + "@" + index + ":" + type;
        }
    }

    /** A field of the class being built. */
    private static final class FieldInfo {
        /**
         * The owner is the class being built at the time the field was declared.
         */
        final String owner;
        final String name;
        final String desc;
        final int access;

        FieldInfo(String owner, String name, String desc, int access) {
            this.owner = owner;
            this.name = name;
            this.desc = desc;
            this.access = access;
        }

        boolean isStatic() {
            return (access & Opcodes.ACC_STATIC) != 0;
        }
    }

    /** A method of the class being built. */
    private static final class MethodInfo {
        final String name;
        final String desc;
        final int access;
        /**
         * Internal names of the declared exceptions, or null when there are none.
         */
        final String[] exceptions;
        final Type returnType;
        final List code = new ArrayList();
        /**
         * Exception table rows: start label, end label, handler Insn and the internal name of the
         * caught type, null meaning any.
         */
        final List handlers = new ArrayList();
        /**
         * Names of parameters and locals, "this" included for instance methods, as findLocal looks
         * them up.
         */
        final Map named = new HashMap();
        /**
         * Next free local slot; slots are handed out and never reused.
         */
        int nextLocal;
        /**
         * When set, writeMethod adds a final RETURN after the code; used for the constructor and
         * the static initializer.
         */
        boolean autoReturn;

        MethodInfo(String name, String desc, int access, String[] exceptions) {
            this.name = name;
            this.desc = desc;
            this.access = access;
            this.exceptions = exceptions;
            this.returnType = Type.getReturnType(desc);
        }

        boolean isStatic() {
            return (access & Opcodes.ACC_STATIC) != 0;
        }

        public String toString() {
            return name + desc;
        }
    }

    // ------------------------------------------------------------------ class and members

    public void startClass(String name, Class superClass, Class[] interfaces, String source) {
        // A public class by default.
        startClass(name, superClass, interfaces, source, Opcodes.ACC_PUBLIC);
    }

    public void startClass(String name, Class superClass, Class[] interfaces, String source, int access) {
        // A null interface array means none, and a null superclass means Object.
        String[] names = new String[interfaces == null ? 0 : interfaces.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = Type.getInternalName(interfaces[i]);
        }
        startClassInternal(internalName(name), Type.getInternalName(superClass == null ? Object.class : superClass),
                names, source, access);
    }

    public void startClass(String name, String superClassName, String[] interfaces, String source) {
        startClass(name, superClassName, interfaces, source, Opcodes.ACC_PUBLIC);
    }

    public void startClass(String name, String superClassName, String[] interfaces, String source, int access) {
        String[] names = new String[interfaces == null ? 0 : interfaces.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = internalName(interfaces[i]);
        }
        // The string form takes dotted names and converts them, so a.b.C becomes a/b/C.
        startClassInternal(internalName(name), internalName(superClassName == null ? "java.lang.Object" : superClassName),
                names, source, access);
    }

    private void startClassInternal(String name, String superInternal, String[] interfaces, String source, int access) {
        className = name;
        superName = superInternal;
        interfaceNames = interfaces;
        // ACC_SUPER is added to every class, as javac does; it governs how invokespecial selects
        // superclass methods.
        classAccess = access | Opcodes.ACC_SUPER;
        sourceFile = source;
        // All per-class state is replaced, so one assembler can build several classes in turn;
        // handles from an earlier class do not belong to the next one.
        methods = new ArrayList();
        methodsByName = new HashMap();
        fields = new ArrayList();
        current = null;
        fieldCounter = 0;
        lineSeq = 0;

        // Every class gets a public no-argument constructor calling the superclass one. Code set
        // into "<init>" later is appended before its return.
        MethodInfo init = addMethod("<init>", "()V", Opcodes.ACC_PUBLIC, null, new Type[0], new String[0]);
        init.autoReturn = true;
        // add needs a current method, so the constructor is made current just long enough to emit
        // aload_0 and the superclass constructor call, then the previous current, null after the
        // reset, comes back. The superclass needs a no-argument constructor the new class may
        // call.
        MethodInfo saved = current;
        current = init;
        emitVar(Opcodes.ALOAD, (Local) init.named.get("this"));
        add(methodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", "()V", false));
        current = saved;
    }

    /** Internal (slash separated) name of the class being built. */
    protected String getInternalClassName() {
        return className;
    }

    /**
     * Declares a field of the class being built and returns its handle. A null name gets a
     * generated one.
     */
    public Object createField(Class type, String name, int access) {
        // The field type is given as a Class; the string overload takes a Java type name such as
        // int[] or java.util.Map.
        return createFieldInternal(Type.getDescriptor(type), name, access);
    }

    public Object createField(String typeName, String name, int access) {
        return createFieldInternal(typeOfName(typeName).getDescriptor(), name, access);
    }

    private Object createFieldInternal(String desc, String name, int access) {
        checkClass();
        // Generated names count up from __field0.
        if (name == null) {
            name = "__field" + (fieldCounter++);
        }
        // Declaring a name again returns the existing field when the type matches, keeping the
        // first access flags; a different type is refused. For example, int n and then "int" n
        // give the same field, while long n after them throws.
        for (int i = 0; i < fields.size(); i++) {
            FieldInfo f = (FieldInfo) fields.get(i);
            if (f.name.equals(name)) {
                if (f.desc.equals(desc)) {
                    return f;
                }
                throw new IllegalStateException("field " + name + " already declared with type " + f.desc);
            }
        }
        FieldInfo f = new FieldInfo(className, name, desc, access);
        fields.add(f);
        return f;
    }

    /**
     * Adds a method overriding or implementing the given one, with the same name, signature and
     * visibility, and makes it the current method. The parameters get the given local names and
     * "this" names slot 0 of an instance method.
     */
    public Object implementMethod(Method m, String[] paramNames) {
        checkClass();
        // Only visibility and static are kept; abstract, final, native and synchronized are
        // dropped, so the new method can have a body.
        int access = m.getModifiers() & (Modifier.PUBLIC | Modifier.PROTECTED | Modifier.PRIVATE | Modifier.STATIC);
        Class[] exTypes = m.getExceptionTypes();
        String[] ex = new String[exTypes.length];
        for (int i = 0; i < ex.length; i++) {
            ex[i] = Type.getInternalName(exTypes[i]);
        }
        Class[] params = m.getParameterTypes();
        Type[] types = new Type[params.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = Type.getType(params[i]);
        }
        // The descriptor comes from the reflected method, so it matches the method being
        // overridden exactly.
        MethodInfo mi = addMethod(m.getName(), Type.getMethodDescriptor(m), access, ex, types, paramNames);
        // Unlike startMethod, the new method becomes current at once.
        current = mi;
        return mi;
    }

    /**
     * Declares a new method and returns its handle, for invokespecial. It does not become current;
     * use setMethod to emit its body.
     */
    public Object startMethod(String name, Class[] params, String[] paramNames, Class returnType, int access) {
        return startMethod(name, params, paramNames, returnType, access, (Class[]) null);
    }

    public Object startMethod(String name, Class[] params, String[] paramNames, Class returnType, int access, Class[] exceptions) {
        checkClass();
        // Null parameters mean none; a null return type means void.
        Type[] types = new Type[params == null ? 0 : params.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = Type.getType(params[i]);
        }
        String[] ex = new String[exceptions == null ? 0 : exceptions.length];
        for (int i = 0; i < ex.length; i++) {
            ex[i] = Type.getInternalName(exceptions[i]);
        }
        Type ret = Type.getType(returnType == null ? void.class : returnType);
        // The returned handle serves invokespecial and invokeMethod; setMethod reaches the method
        // by its name.
        return addMethod(name, Type.getMethodDescriptor(ret, types), access, ex, types, paramNames);
    }

    public Object startMethod(String name, String[] paramTypes, String[] paramNames, String returnType, int access, String[] exceptions) {
        checkClass();
        // Parameter and return type names are parsed by typeOfName, exception names by
        // internalName.
        Type[] types = new Type[paramTypes == null ? 0 : paramTypes.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = typeOfName(paramTypes[i]);
        }
        String[] ex = new String[exceptions == null ? 0 : exceptions.length];
        for (int i = 0; i < ex.length; i++) {
            ex[i] = internalName(exceptions[i]);
        }
        Type ret = typeOfName(returnType == null ? "void" : returnType);
        return addMethod(name, Type.getMethodDescriptor(ret, types), access, ex, types, paramNames);
    }

    public Object startMethod(String name, String[] paramTypes, String[] paramNames, String returnType, int access) {
        return startMethod(name, paramTypes, paramNames, returnType, access, (String[]) null);
    }

    private MethodInfo addMethod(String name, String desc, int access, String[] exceptions, Type[] params, String[] paramNames) {
        // Overloads are allowed, but a second method with the same name and descriptor is refused.
        for (int i = 0; i < methods.size(); i++) {
            MethodInfo m = (MethodInfo) methods.get(i);
            if (m.name.equals(name) && m.desc.equals(desc)) {
                throw new IllegalStateException("method " + name + desc + " already declared in " + className);
            }
        }
        MethodInfo mi = new MethodInfo(name, desc, access, exceptions == null || exceptions.length == 0 ? null : exceptions);
        // An instance method holds this in slot 0, so its parameters start at slot 1.
        if (!mi.isStatic()) {
            Local self = new Local(0, Type.getObjectType(className), "this");
            mi.named.put("this", self);
            mi.nextLocal = 1;
        }
        // Parameters take slots in order and a long or double takes two: for an instance method
        // (long a, int b), this is 0, a is 1, b is 3 and the next local gets 4. A parameter
        // without a name still takes its slot, but findLocal cannot find it.
        for (int i = 0; i < params.length; i++) {
            String pname = paramNames != null && i < paramNames.length ? paramNames[i] : null;
            Local l = new Local(mi.nextLocal, params[i], pname);
            mi.nextLocal += params[i].getSize();
            if (pname != null) {
                mi.named.put(pname, l);
            }
        }
        methods.add(mi);
        methodsByName.put(name, mi);
        return mi;
    }

    /**
     * Makes the named method current and returns the name of the one that was current before
     * (null if none). "<clinit>" is created on first use, and both "<clinit>" and "<init>" get
     * their return added by getBytes.
     */
    public String setMethod(String name) {
        checkClass();
        // The old name is returned so a caller can switch back with a second setMethod.
        String old = current == null ? null : current.name;
        if (name == null) {
            // With no current method, every emitting call fails until another method is picked.
            current = null;
            return old;
        }
        // The lookup is by name only, so with overloads this finds the last one declared.
        MethodInfo mi = (MethodInfo) methodsByName.get(name);
        if (mi == null) {
            // The static initializer is the only method made on demand; like the constructor it
            // gets its RETURN from writeMethod.
            if (name.equals("<clinit>")) {
                mi = addMethod("<clinit>", "()V", Opcodes.ACC_STATIC, null, new Type[0], new String[0]);
                mi.autoReturn = true;
            } else {
                throw new IllegalArgumentException("no method " + name + " in " + className);
            }
        }
        current = mi;
        return old;
    }

    /** Name of the current method, or null. */
    public String getMethod() {
        return current == null ? null : current.name;
    }

    // ------------------------------------------------------------------ locals

    public Object createLocal(Class type) {
        return createLocal(type, null);
    }

    public Object createLocal(Class type, String name) {
        return createLocalInternal(Type.getType(type), name);
    }

    public Object createLocal(String typeName, String name) {
        return createLocalInternal(typeOfName(typeName), name);
    }

    private Object createLocalInternal(Type type, String name) {
        checkMethod();
        // A new local takes the next free slot or slots; a name used again is pointed at the new
        // slot while the old slot stays allocated.
        Local l = new Local(current.nextLocal, type, name);
        current.nextLocal += type.getSize();
        if (name != null) {
            current.named.put(name, l);
        }
        return l;
    }

    /**
     * Finds a named local or parameter of the current method; null when there is none. An exact
     * match wins; otherwise the name is matched ignoring case, except for "this".
     */
    public Object findLocal(String name) {
        if (current == null || name == null) {
            return null;
        }
        Object l = current.named.get(name);
        // In a static method there is no this, so findLocal("this") gives null.
        if (l != null || name.equals("this")) {
            return l;
        }
        // With two names that differ only in case, which one the case-blind search returns depends
        // on HashMap iteration order.
        Iterator it = current.named.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            String key = (String) e.getKey();
            if (!key.equals("this") && key.equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    public Object load(Object local) {
        Local l = local(local);
        // Type.getOpcode turns ILOAD into the form for the local's type: LLOAD for long, ALOAD for
        // a reference, and ILOAD itself for boolean, byte, char and short.
        return emitVar(l.type.getOpcode(Opcodes.ILOAD), l);
    }

    public Object store(Object local) {
        Local l = local(local);
        // ISTORE likewise becomes LSTORE, FSTORE, DSTORE or ASTORE.
        return emitVar(l.type.getOpcode(Opcodes.ISTORE), l);
    }

    /** Returns from a subroutine through the return address held in the local. */
    public Object ret(Object local) {
        // The local must hold the return address that the subroutine entered by jsr stored when it
        // began.
        return emitVar(Opcodes.RET, local(local));
    }

    public Object iinc(Object local, int amount) {
        Local l = local(local);
        // The amount is an operand, not a stack value; writeMethod emits it with visitIincInsn.
        Insn i = new Insn(VAR, Opcodes.IINC);
        i.var = l;
        i.operand = amount;
        return add(i);
    }

    // ------------------------------------------------------------------ labels and lines

    /** A marker at the current position. */
    public Object label() {
        // A marker emits nothing and stands for the next real instruction, so markers in a row
        // share one position, and one at the end of the code marks the method's end.
        return add(new Insn(MARK, -1));
    }

    /**
     * Records a source line for the instruction at the label. A later call for the same position
     * replaces an earlier one.
     */
    public void addLineNumber(Object label, int line) {
        // Non-Insn labels and lines below 1 are ignored. The stamp lets the later call win even
        // when it was made on a different marker that resolves to the same instruction.
        if (label instanceof Insn && line > 0) {
            Insn i = (Insn) label;
            i.line = line;
            i.lineSeq = ++lineSeq;
        }
    }

    /** Points a branch, jsr or goto at the target label. */
    public void setTarget(Object branch, Object target) {
        // The target is checked only in getBytes, where it must be an Insn of the same method.
        if (!(branch instanceof Insn) || ((Insn) branch).kind != JUMP) {
            throw new IllegalArgumentException("not a branch: " + branch);
        }
        ((Insn) branch).target = target;
    }

    // ------------------------------------------------------------------ constants

    /**
     * Pushes a constant. Boxed primitives push the primitive value, a Class pushes the class
     * object, null pushes null, a BigDecimal or BigInteger pushes a new equal object.
     */
    public Object aconst(Object value) {
        if (value == null) {
            // Each supported value becomes the shortest push instruction for it; a value of any
            // other type throws IllegalArgumentException.
            return op(Opcodes.ACONST_NULL);
        }
        if (value instanceof String) {
            return sconst((String) value);
        }
        // Short and Byte widen to int, and a Character pushes its code, so 'A' pushes 65 with
        // bipush.
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return iconst(((Number) value).intValue());
        }
        if (value instanceof Character) {
            return iconst(((Character) value).charValue());
        }
        if (value instanceof Boolean) {
            return zconst(((Boolean) value).booleanValue());
        }
        if (value instanceof Long) {
            return lconst(((Long) value).longValue());
        }
        if (value instanceof Float) {
            return fconst(((Float) value).floatValue());
        }
        if (value instanceof Double) {
            return dconst(((Double) value).doubleValue());
        }
        if (value instanceof Class) {
            Class c = (Class) value;
            // ldc cannot load a primitive class, so int.class becomes getstatic
            // java/lang/Integer.TYPE, and void.class becomes Void.TYPE.
            if (c.isPrimitive()) {
                Class w = wrapper(c);
                return add(fieldInsn(Opcodes.GETSTATIC, Type.getInternalName(w), "TYPE", "Ljava/lang/Class;"));
            }
            // A reference class is pushed by ldc of its Type, which class file version 49 allows.
            return ldc(Type.getType(c));
        }
        if (value instanceof Type) {
            return ldc(value);
        }
        if (value instanceof BigDecimal || value instanceof java.math.BigInteger) {
            // rebuilt from its decimal string
            String owner = Type.getInternalName(value.getClass());
            // The NEW is returned as the start, so a label taken from the result covers the whole
            // constructor sequence; toString gives a string that the String constructor reads back
            // to an equal value.
            Object start = newinstance(owner);
            ldc(value.toString());
            add(methodInsn(Opcodes.INVOKESPECIAL, owner, "<init>", "(Ljava/lang/String;)V", false));
            return start;
        }
        throw new IllegalArgumentException("cannot push a constant of " + value.getClass().getName());
    }

    public Object iconst(int v) {
        // -1 to 5 use the one-byte constants, since ICONST_M1 to ICONST_5 are consecutive opcodes
        // starting one below ICONST_0: 3 gives ICONST_3 and -1 gives ICONST_M1.
        if (v >= -1 && v <= 5) {
            return op(Opcodes.ICONST_0 + v);
        }
        // Then bipush for -128 to 127, sipush for -32768 to 32767, and ldc beyond: 200 uses sipush
        // and 40000 uses ldc.
        if (v >= Byte.MIN_VALUE && v <= Byte.MAX_VALUE) {
            return intInsn(Opcodes.BIPUSH, v);
        }
        if (v >= Short.MIN_VALUE && v <= Short.MAX_VALUE) {
            return intInsn(Opcodes.SIPUSH, v);
        }
        return ldc(Integer.valueOf(v));
    }

    public Object zconst(boolean b) {
        return op(b ? Opcodes.ICONST_1 : Opcodes.ICONST_0);
    }

    public Object lconst(long v) {
        // Only 0 and 1 have their own opcodes; other longs go through ldc, which ASM writes as
        // ldc2_w.
        if (v == 0L || v == 1L) {
            return op(Opcodes.LCONST_0 + (int) v);
        }
        return ldc(Long.valueOf(v));
    }

    public Object fconst(float v) {
        // floatToIntBits is 0 only for +0.0f, so -0.0f goes through ldc and keeps its sign; 0, 1
        // and 2 map to FCONST_0 plus the value.
        if (Float.floatToIntBits(v) == 0 || v == 1.0f || v == 2.0f) {
            return op(Opcodes.FCONST_0 + (int) v);
        }
        return ldc(Float.valueOf(v));
    }

    public Object dconst(double v) {
        // The same for double, where only +0.0 and 1.0 have their own opcodes.
        if (Double.doubleToLongBits(v) == 0L || v == 1.0d) {
            return op(Opcodes.DCONST_0 + (int) v);
        }
        return ldc(Double.valueOf(v));
    }

    /**
     * A string constant. One longer than a constant pool entry can hold is built from pieces with
     * a StringBuffer.
     */
    private Object sconst(String s) {
        // A constant pool string holds at most 65535 bytes of modified UTF-8 and a char takes at
        // most three, so 16000 chars, at most 48000 bytes, always fit.
        if (s.length() <= 16000) {
            return ldc(s);
        }
        // Longer strings are appended piece by piece: 40000 chars become pieces of 16000, 16000
        // and 8000. The NEW is returned as the start.
        Object start = newinstance("java.lang.StringBuffer");
        add(methodInsn(Opcodes.INVOKESPECIAL, "java/lang/StringBuffer", "<init>", "()V", false));
        for (int i = 0; i < s.length(); i += 16000) {
            ldc(s.substring(i, Math.min(s.length(), i + 16000)));
            add(methodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/StringBuffer", "append",
                    "(Ljava/lang/String;)Ljava/lang/StringBuffer;", false));
        }
        add(methodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/StringBuffer", "toString", "()Ljava/lang/String;", false));
        return start;
    }

    /**
     * ASM chooses ldc, ldc_w or ldc2_w from the constant when the class is written.
     */
    private Object ldc(Object cst) {
        Insn i = new Insn(LDC, Opcodes.LDC);
        i.cst = cst;
        return add(i);
    }

    // ------------------------------------------------------------------ objects and arrays

    /** new + dup: leaves two references to the uninitialized object for invokespecial. */
    public Object newinstance(Class type) {
        return newinstance(Type.getInternalName(type));
    }

    public Object newinstance(String typeName) {
        // The NEW is returned, not the DUP; the caller pushes the arguments and calls
        // invokespecial, which uses one reference and leaves the other.
        Object start = add(typeInsn(Opcodes.NEW, internalName(typeName)));
        op(Opcodes.DUP);
        return start;
    }

    /** Pushes size and creates an array of the element type. */
    public Object newarray(Class elementType, int size) {
        // The size is a fixed constant; the returned start is its push.
        Object start = iconst(size);
        emitNewArray(Type.getType(elementType));
        return start;
    }

    public Object newarray(String elementTypeName, int size) {
        Object start = iconst(size);
        emitNewArray(typeOfName(elementTypeName));
        return start;
    }

    /**
     * Primitive elements use newarray with a type code; reference elements use anewarray, which
     * takes an internal name for a class and a descriptor for an array element, so String[]
     * elements give [Ljava/lang/String; and a String[][] result.
     */
    private void emitNewArray(Type t) {
        switch (t.getSort()) {
            case Type.BOOLEAN: intInsn(Opcodes.NEWARRAY, Opcodes.T_BOOLEAN); break;
            case Type.CHAR: intInsn(Opcodes.NEWARRAY, Opcodes.T_CHAR); break;
            case Type.BYTE: intInsn(Opcodes.NEWARRAY, Opcodes.T_BYTE); break;
            case Type.SHORT: intInsn(Opcodes.NEWARRAY, Opcodes.T_SHORT); break;
            case Type.INT: intInsn(Opcodes.NEWARRAY, Opcodes.T_INT); break;
            case Type.FLOAT: intInsn(Opcodes.NEWARRAY, Opcodes.T_FLOAT); break;
            case Type.LONG: intInsn(Opcodes.NEWARRAY, Opcodes.T_LONG); break;
            case Type.DOUBLE: intInsn(Opcodes.NEWARRAY, Opcodes.T_DOUBLE); break;
            case Type.ARRAY: add(typeInsn(Opcodes.ANEWARRAY, t.getDescriptor())); break;
            default: add(typeInsn(Opcodes.ANEWARRAY, t.getInternalName())); break;
        }
    }

    public Object aastore() {
        return op(Opcodes.AASTORE);
    }

    public Object aaload() {
        return op(Opcodes.AALOAD);
    }

    public Object arraylength() {
        return op(Opcodes.ARRAYLENGTH);
    }

    public Object athrow() {
        return op(Opcodes.ATHROW);
    }

    public Object checkcast(Class type) {
        // typeInsnOperand gives a descriptor for array types and an internal name otherwise, as
        // checkcast and instanceof expect.
        return add(typeInsn(Opcodes.CHECKCAST, typeInsnOperand(Type.getType(type))));
    }

    public Object instanceOf(Class type) {
        return add(typeInsn(Opcodes.INSTANCEOF, typeInsnOperand(Type.getType(type))));
    }

    // ------------------------------------------------------------------ stack

    public Object pop() {
        return op(Opcodes.POP);
    }

    /** Discards a value of the type; nothing for void. */
    public Object pop(Class type) {
        // void emits only a marker, so callers still get a start label although nothing is popped.
        if (type == void.class) {
            return label();
        }
        // long and double take two stack words and need POP2.
        return op(Type.getType(type).getSize() == 2 ? Opcodes.POP2 : Opcodes.POP);
    }

    public Object dup() {
        return op(Opcodes.DUP);
    }

    public Object dup(Class type) {
        // Two-word values need DUP2.
        return op(Type.getType(type).getSize() == 2 ? Opcodes.DUP2 : Opcodes.DUP);
    }

    public Object dup2() {
        return op(Opcodes.DUP2);
    }

    public Object dupX1() {
        return op(Opcodes.DUP_X1);
    }

    public Object swap() {
        return op(Opcodes.SWAP);
    }

    // ------------------------------------------------------------------ arithmetic

    public Object add(Class type) {
        // getOpcode picks the typed form: IADD becomes LADD, FADD or DADD, and boolean, byte, char
        // and short use the int form.
        return op(Type.getType(type).getOpcode(Opcodes.IADD));
    }

    public Object sub(Class type) {
        return op(Type.getType(type).getOpcode(Opcodes.ISUB));
    }

    public Object mul(Class type) {
        return op(Type.getType(type).getOpcode(Opcodes.IMUL));
    }

    public Object div(Class type) {
        return op(Type.getType(type).getOpcode(Opcodes.IDIV));
    }

    public Object rem(Class type) {
        return op(Type.getType(type).getOpcode(Opcodes.IREM));
    }

    public Object neg(Class type) {
        return op(Type.getType(type).getOpcode(Opcodes.INEG));
    }

    public Object and(Class type) {
        return op(Type.getType(type).getOpcode(Opcodes.IAND));
    }

    public Object or(Class type) {
        return op(Type.getType(type).getOpcode(Opcodes.IOR));
    }

    public Object xor(Class type) {
        return op(Type.getType(type).getOpcode(Opcodes.IXOR));
    }

    public Object iadd() {
        return op(Opcodes.IADD);
    }

    public Object ineg() {
        return op(Opcodes.INEG);
    }

    public Object ior() {
        return op(Opcodes.IOR);
    }

    public Object iand() {
        return op(Opcodes.IAND);
    }

    public Object ixor() {
        return op(Opcodes.IXOR);
    }

    /** value ^ 1: flips a 0/1 boolean. */
    public Object ixor1() {
        // Works on 0 and 1 only: 1 xor 1 is 0 and 0 xor 1 is 1. The returned start is the
        // ICONST_1, as with the other two-instruction helpers.
        Object start = op(Opcodes.ICONST_1);
        op(Opcodes.IXOR);
        return start;
    }

    /** value & 1. */
    public Object iand1() {
        // Keeps the lowest bit: 6 & 1 is 0 and 7 & 1 is 1.
        Object start = op(Opcodes.ICONST_1);
        op(Opcodes.IAND);
        return start;
    }

    public Object iushr() {
        return op(Opcodes.IUSHR);
    }

    /** value >>> bits. */
    public Object iushr(int bits) {
        // The shift count is pushed as a constant, so iushr(5) emits ICONST_5 and then IUSHR.
        Object start = iconst(bits);
        op(Opcodes.IUSHR);
        return start;
    }

    public Object dadd() {
        return op(Opcodes.DADD);
    }

    public Object dsub() {
        return op(Opcodes.DSUB);
    }

    public Object dmul() {
        return op(Opcodes.DMUL);
    }

    public Object dneg() {
        return op(Opcodes.DNEG);
    }

    public Object dcmpl() {
        return op(Opcodes.DCMPL);
    }

    public Object dcmpg() {
        return op(Opcodes.DCMPG);
    }

    /** Compares the double on the stack with 0.0, NaN giving -1. */
    public Object dcmpl0() {
        // Leaves -1, 0 or 1 for an ifXX branch: 2.5 gives 1 and -0.0 gives 0.
        Object start = op(Opcodes.DCONST_0);
        op(Opcodes.DCMPL);
        return start;
    }

    /** Compares the double on the stack with 0.0, NaN giving 1. */
    public Object dcmpg0() {
        Object start = op(Opcodes.DCONST_0);
        op(Opcodes.DCMPG);
        return start;
    }

    public Object lcmp() {
        return op(Opcodes.LCMP);
    }

    // ------------------------------------------------------------------ conversions

    /**
     * Converts the value on the stack from one static type to another: primitive widening and
     * narrowing, boxing, unboxing and checkcast. Nothing is emitted when no conversion is needed.
     */
    public void cast(Class from, Class to) {
        // Identical types need nothing, and casting to void discards the value by its size.
        if (from == to) {
            return;
        }
        if (to == void.class) {
            pop(from);
            return;
        }
        // There is no value to convert from void.
        if (from == void.class) {
            throw new IllegalArgumentException("cannot cast void to " + to.getName());
        }
        if (from.isPrimitive() && to.isPrimitive()) {
            primitiveCast(Type.getType(from), Type.getType(to));
        } else if (from.isPrimitive()) {
            Class w = wrapper(from);
            box(Type.getType(from), w);
            if (!to.isAssignableFrom(w)) {
                checkcast(to);
            }
        } else if (to.isPrimitive()) {
            // A reference converted to a primitive is unboxed by unbox.
            unbox(from, to);
        } else if (!to.isAssignableFrom(from)) {
            checkcast(to);
        }
    }

    /** Converts an Object on the stack to the named type. */
    public void cast(String typeName) {
        // The value on the stack is taken to be an Object. void pops one word; Object needs no
        // check; a primitive name unboxes after a checkcast to the wrapper, so "int" gives
        // CHECKCAST java/lang/Integer and then intValue.
        Type t = typeOfName(typeName);
        switch (t.getSort()) {
            case Type.VOID:
                pop();
                break;
            case Type.OBJECT:
                if (!t.getInternalName().equals("java/lang/Object")) {
                    add(typeInsn(Opcodes.CHECKCAST, t.getInternalName()));
                }
                break;
            case Type.ARRAY:
                add(typeInsn(Opcodes.CHECKCAST, t.getDescriptor()));
                break;
            default:
                unbox(Object.class, primitiveClass(t));
                break;
        }
    }

    private void primitiveCast(Type from, Type to) {
        int f = from.getSort();
        int t = to.getSort();
        // The same sort needs no conversion.
        if (f == t) {
            return;
        }
        // boolean, byte, char and short are ints on the stack
        if (isIntLike(f)) {
            f = Type.INT;
        }
        switch (f) {
            // Int-like sources all land here; a target of int or boolean emits nothing, and int to
            // byte emits I2B.
            case Type.INT:
                switch (t) {
                    case Type.LONG: op(Opcodes.I2L); break;
                    case Type.FLOAT: op(Opcodes.I2F); break;
                    case Type.DOUBLE: op(Opcodes.I2D); break;
                    case Type.BYTE: op(Opcodes.I2B); break;
                    case Type.CHAR: op(Opcodes.I2C); break;
                    case Type.SHORT: op(Opcodes.I2S); break;
                    default: break;
                }
                break;
            case Type.LONG:
                switch (t) {
                    case Type.FLOAT: op(Opcodes.L2F); break;
                    case Type.DOUBLE: op(Opcodes.L2D); break;
                    // A long narrowed to an int-like type goes through int first: long to byte
                    // gives L2I and then I2B, while long to int gives only L2I, as the recursive
                    // call finds INT to INT.
                    default:
                        op(Opcodes.L2I);
                        primitiveCast(Type.INT_TYPE, to);
                        break;
                }
                break;
            case Type.FLOAT:
                switch (t) {
                    case Type.LONG: op(Opcodes.F2L); break;
                    case Type.DOUBLE: op(Opcodes.F2D); break;
                    default:
                        // Likewise float to char gives F2I and then I2C.
                        op(Opcodes.F2I);
                        primitiveCast(Type.INT_TYPE, to);
                        break;
                }
                break;
            case Type.DOUBLE:
                switch (t) {
                    case Type.LONG: op(Opcodes.D2L); break;
                    case Type.FLOAT: op(Opcodes.D2F); break;
                    // Likewise double to short gives D2I and then I2S.
                    default:
                        op(Opcodes.D2I);
                        primitiveCast(Type.INT_TYPE, to);
                        break;
                }
                break;
            // A source that is not a numeric primitive, such as void, is refused.
            default:
                throw new IllegalArgumentException("cannot convert " + from + " to " + to);
        }
    }

    private static boolean isIntLike(int sort) {
        return sort == Type.BOOLEAN || sort == Type.BYTE || sort == Type.CHAR || sort == Type.SHORT || sort == Type.INT;
    }

    private void box(Type prim, Class w) {
        // Boxing calls the wrapper's static valueOf, so int uses
        // Integer.valueOf(I)Ljava/lang/Integer;.
        String owner = Type.getInternalName(w);
        add(methodInsn(Opcodes.INVOKESTATIC, owner, "valueOf",
                Type.getMethodDescriptor(Type.getType(w), new Type[] { prim }), false));
    }

    private void unbox(Class from, Class to) {
        Class w = wrapper(to);
        String valueMethod = to.getName() + "Value";
        // A Number subclass other than the target's wrapper uses Number's accessors: Integer to
        // long calls Number.longValue and BigDecimal to int calls Number.intValue. boolean and
        // char are excluded because Number has no booleanValue or charValue.
        if (to != boolean.class && to != char.class && Number.class.isAssignableFrom(from) && !w.isAssignableFrom(from)) {
            // any Number converts through the Number accessors
            add(methodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Number", valueMethod,
                    Type.getMethodDescriptor(Type.getType(to), new Type[0]), false));
            return;
        }
        // Otherwise the value is cast to the wrapper unless it already is one, then the wrapper's
        // own method is called: Object to boolean gives CHECKCAST java/lang/Boolean and
        // booleanValue, Long to long only longValue.
        if (!w.isAssignableFrom(from)) {
            checkcast(w);
        }
        add(methodInsn(Opcodes.INVOKEVIRTUAL, Type.getInternalName(w), valueMethod,
                Type.getMethodDescriptor(Type.getType(to), new Type[0]), false));
    }

    /**
     * Maps a primitive to its wrapper; any other class comes back unchanged.
     */
    private static Class wrapper(Class c) {
        if (c == boolean.class) return Boolean.class;
        if (c == byte.class) return Byte.class;
        if (c == char.class) return Character.class;
        if (c == short.class) return Short.class;
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == float.class) return Float.class;
        if (c == double.class) return Double.class;
        if (c == void.class) return Void.class;
        return c;
    }

    /**
     * cast(String) reaches this only for primitive sorts; any other sort gives void.class.
     */
    private static Class primitiveClass(Type t) {
        switch (t.getSort()) {
            case Type.BOOLEAN: return boolean.class;
            case Type.BYTE: return byte.class;
            case Type.CHAR: return char.class;
            case Type.SHORT: return short.class;
            case Type.INT: return int.class;
            case Type.LONG: return long.class;
            case Type.FLOAT: return float.class;
            case Type.DOUBLE: return double.class;
            default: return void.class;
        }
    }

    // ------------------------------------------------------------------ fields

    public Object getfield(Object field) {
        // The handle is a FieldInfo from createField or a reflected Field.
        return fieldAccess(Opcodes.GETFIELD, field);
    }

    public Object putfield(Object field) {
        return fieldAccess(Opcodes.PUTFIELD, field);
    }

    public Object getstatic(Object field) {
        return fieldAccess(Opcodes.GETSTATIC, field);
    }

    public Object putstatic(Object field) {
        return fieldAccess(Opcodes.PUTSTATIC, field);
    }

    /** A field of the class being built. */
    public Object getfield(String name, Class type) {
        // The field is referenced by name and type on the class being built; it is not checked
        // against the fields declared with createField.
        return add(fieldInsn(Opcodes.GETFIELD, className, name, Type.getDescriptor(type)));
    }

    public Object putfield(String name, Class type) {
        return add(fieldInsn(Opcodes.PUTFIELD, className, name, Type.getDescriptor(type)));
    }

    /** A static field of the named class. */
    public Object getstatic(String ownerClassName, String name, Class type) {
        // The owner name is converted from dotted form.
        return add(fieldInsn(Opcodes.GETSTATIC, internalName(ownerClassName), name, Type.getDescriptor(type)));
    }

    public Object putstatic(String ownerClassName, String name, Class type) {
        return add(fieldInsn(Opcodes.PUTSTATIC, internalName(ownerClassName), name, Type.getDescriptor(type)));
    }

    private Object fieldAccess(int opcode, Object field) {
        if (field instanceof FieldInfo) {
            FieldInfo f = (FieldInfo) field;
            // A declared field uses the owner recorded when it was created.
            return add(fieldInsn(opcode, f.owner, f.name, f.desc));
        }
        if (field instanceof Field) {
            Field f = (Field) field;
            // A reflected field is referenced on its declaring class.
            return add(fieldInsn(opcode, Type.getInternalName(f.getDeclaringClass()), f.getName(),
                    Type.getDescriptor(f.getType())));
        }
        throw new IllegalArgumentException("not a field: " + field);
    }

    // ------------------------------------------------------------------ calls

    /**
     * Calls the method: invokestatic, invokeinterface or invokevirtual by its kind. Its result,
     * if any, is left on the stack.
     */
    public Object invoke(Method m) {
        Class owner = m.getDeclaringClass();
        int mod = m.getModifiers();
        int opcode;
        // static wins over interface, so a static interface method gets invokestatic with the
        // interface flag set; a private instance method gets invokespecial.
        if (Modifier.isStatic(mod)) {
            opcode = Opcodes.INVOKESTATIC;
        } else if (owner.isInterface()) {
            opcode = Opcodes.INVOKEINTERFACE;
        } else if (Modifier.isPrivate(mod)) {
            opcode = Opcodes.INVOKESPECIAL;
        } else {
            opcode = Opcodes.INVOKEVIRTUAL;
        }
        return add(methodInsn(opcode, Type.getInternalName(owner), m.getName(), Type.getMethodDescriptor(m),
                owner.isInterface()));
    }

    /** Calls the method and discards its result. */
    public Object invokeVoid(Method m) {
        Object start = invoke(m);
        Class ret = m.getReturnType();
        // The discarded result is popped by its size, POP2 for long and double.
        if (ret != void.class) {
            pop(ret);
        }
        return start;
    }

    public Object invokestatic(Method m) {
        // The interface flag follows the declaring class, since invokestatic of an interface
        // method needs it.
        return add(methodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(m.getDeclaringClass()), m.getName(),
                Type.getMethodDescriptor(m), m.getDeclaringClass().isInterface()));
    }

    public Object invokevirtual(Method m) {
        return add(methodInsn(Opcodes.INVOKEVIRTUAL, Type.getInternalName(m.getDeclaringClass()), m.getName(),
                Type.getMethodDescriptor(m), false));
    }

    public Object invokeinterface(Method m) {
        return add(methodInsn(Opcodes.INVOKEINTERFACE, Type.getInternalName(m.getDeclaringClass()), m.getName(),
                Type.getMethodDescriptor(m), true));
    }

    /**
     * invokespecial of a constructor, of a superclass method (a Method), or of a method of the
     * class being built (a handle from startMethod or implementMethod).
     */
    public Object invokespecial(Object target) {
        // A reflected constructor gives its own descriptor; the caller has already emitted the
        // NEW, DUP and the arguments.
        if (target instanceof Constructor) {
            Constructor c = (Constructor) target;
            return add(methodInsn(Opcodes.INVOKESPECIAL, Type.getInternalName(c.getDeclaringClass()), "<init>",
                    Type.getConstructorDescriptor(c), false));
        }
        // A reflected Method is called with invokespecial on its declaring class, the form of a
        // super call.
        if (target instanceof Method) {
            Method m = (Method) target;
            return add(methodInsn(Opcodes.INVOKESPECIAL, Type.getInternalName(m.getDeclaringClass()), m.getName(),
                    Type.getMethodDescriptor(m), m.getDeclaringClass().isInterface()));
        }
        if (target instanceof MethodInfo) {
            MethodInfo mi = (MethodInfo) target;
            // A static method of the class being built is called with invokestatic, even through
            // this method.
            return add(methodInsn(mi.isStatic() ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL, className, mi.name,
                    mi.desc, false));
        }
        throw new IllegalArgumentException("not a method: " + target);
    }

    /**
     * invokespecial of a constructor of the named class, which need not be loadable yet (another
     * class of the same translation, say).
     */
    public Object invokeConstructor(String ownerClassName, Class[] params) {
        // The descriptor is built from the parameter classes with a void return, so the owner
        // class itself is never loaded.
        Type[] types = new Type[params == null ? 0 : params.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = Type.getType(params[i]);
        }
        return add(methodInsn(Opcodes.INVOKESPECIAL, internalName(ownerClassName), "<init>",
                Type.getMethodDescriptor(Type.VOID_TYPE, types), false));
    }

    /** Calls a method of the class being built (a handle from startMethod). */
    public Object invokeMethod(Object method) {
        MethodInfo mi = (MethodInfo) method;
        // static gives invokestatic, private gives invokespecial and anything else invokevirtual,
        // always on the class being built.
        int opcode = mi.isStatic() ? Opcodes.INVOKESTATIC
                : (mi.access & Opcodes.ACC_PRIVATE) != 0 ? Opcodes.INVOKESPECIAL : Opcodes.INVOKEVIRTUAL;
        return add(methodInsn(opcode, className, mi.name, mi.desc, false));
    }

    // ------------------------------------------------------------------ returns

    public Object areturn() {
        return op(Opcodes.ARETURN);
    }

    public Object vreturn() {
        return op(Opcodes.RETURN);
    }

    public Object ireturn() {
        return op(Opcodes.IRETURN);
    }

    public Object mreturn(Class type) {
        // void gives RETURN; other types take the typed form, IRETURN also serving boolean, byte,
        // char and short.
        if (type == void.class) {
            return op(Opcodes.RETURN);
        }
        return op(Type.getType(type).getOpcode(Opcodes.IRETURN));
    }

    public Object mreturn(String typeName) {
        Type t = typeOfName(typeName);
        if (t.getSort() == Type.VOID) {
            return op(Opcodes.RETURN);
        }
        return op(t.getOpcode(Opcodes.IRETURN));
    }

    // ------------------------------------------------------------------ branches

    public Object jmp(Object target) {
        return jump(Opcodes.GOTO, target);
    }

    /** Calls a subroutine (finally block); set the target later with setTarget. */
    public Object jsr(Object target) {
        // The subroutine's first instruction must store the return address into a local, for ret
        // to use.
        return jump(Opcodes.JSR, target);
    }

    public Object ifeq(Object target) {
        return jump(Opcodes.IFEQ, target);
    }

    public Object ifne(Object target) {
        return jump(Opcodes.IFNE, target);
    }

    public Object iflt(Object target) {
        return jump(Opcodes.IFLT, target);
    }

    public Object ifle(Object target) {
        return jump(Opcodes.IFLE, target);
    }

    public Object ifgt(Object target) {
        return jump(Opcodes.IFGT, target);
    }

    public Object ifge(Object target) {
        return jump(Opcodes.IFGE, target);
    }

    public Object ifnull(Object target) {
        return jump(Opcodes.IFNULL, target);
    }

    public Object ifnonnull(Object target) {
        return jump(Opcodes.IFNONNULL, target);
    }

    public Object ificmpeq(Object target) {
        return jump(Opcodes.IF_ICMPEQ, target);
    }

    public Object ificmpne(Object target) {
        return jump(Opcodes.IF_ICMPNE, target);
    }

    public Object ificmplt(Object target) {
        return jump(Opcodes.IF_ICMPLT, target);
    }

    public Object ificmple(Object target) {
        return jump(Opcodes.IF_ICMPLE, target);
    }

    public Object ificmpgt(Object target) {
        return jump(Opcodes.IF_ICMPGT, target);
    }

    public Object ificmpge(Object target) {
        return jump(Opcodes.IF_ICMPGE, target);
    }

    /**
     * Compares the int on the stack with the constant and branches. Returns the branch
     * instruction, for setTarget.
     */
    public Object ificmpeq(int value, Object target) {
        // The constant is pushed before the branch, but the branch is what is returned, so a label
        // taken from the result lands after the push.
        iconst(value);
        return jump(Opcodes.IF_ICMPEQ, target);
    }

    public Object ificmpne(int value, Object target) {
        iconst(value);
        return jump(Opcodes.IF_ICMPNE, target);
    }

    public Object ificmplt(int value, Object target) {
        iconst(value);
        return jump(Opcodes.IF_ICMPLT, target);
    }

    public Object ificmple(int value, Object target) {
        iconst(value);
        return jump(Opcodes.IF_ICMPLE, target);
    }

    public Object ificmpgt(int value, Object target) {
        iconst(value);
        return jump(Opcodes.IF_ICMPGT, target);
    }

    public Object ificmpge(int value, Object target) {
        iconst(value);
        return jump(Opcodes.IF_ICMPGE, target);
    }

    public Object ifacmpeq(Object target) {
        return jump(Opcodes.IF_ACMPEQ, target);
    }

    public Object ifacmpne(Object target) {
        return jump(Opcodes.IF_ACMPNE, target);
    }

    /**
     * Compares the reference on the stack with the constant (null, a String, a Class) and
     * branches. Returns the branch instruction, for setTarget.
     */
    public Object ifacmpeq(Object value, Object target) {
        // aconst pushes the constant and the references are then compared for identity; for a
        // String that means the very same object.
        aconst(value);
        return jump(Opcodes.IF_ACMPEQ, target);
    }

    public Object ifacmpne(Object value, Object target) {
        aconst(value);
        return jump(Opcodes.IF_ACMPNE, target);
    }

    private Object jump(int opcode, Object target) {
        // The target may be null here and set later with setTarget.
        Insn i = new Insn(JUMP, opcode);
        i.target = target;
        return add(i);
    }

    /**
     * Switches on the int on the stack; the cases are given later by setSwitchTargets.
     */
    public Object tableswitch() {
        // Always a lookupswitch; setSwitchTargets must run before getBytes, which refuses a switch
        // without keys.
        return add(new Insn(SWITCH, Opcodes.LOOKUPSWITCH));
    }

    public void setSwitchTargets(Object sw, int[] values, Object[] targets, Object defaultTarget) {
        if (!(sw instanceof Insn) || ((Insn) sw).kind != SWITCH) {
            throw new IllegalArgumentException("not a switch: " + sw);
        }
        // Values and targets pair by position, so there must be as many of each.
        if (values.length != targets.length) {
            throw new IllegalArgumentException("switch values and targets differ in count");
        }
        Insn s = (Insn) sw;
        // sorted by value; a repeated value keeps its first target
        Integer[] order = new Integer[values.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = Integer.valueOf(i);
        }
        final int[] v = values;
        // A lookupswitch needs ascending keys. The indexes are sorted by value, ties by their
        // original order, so for values {5, 1, 5} with targets {A, B, C} the result is keys [1, 5]
        // with targets [B, A].
        Arrays.sort(order, (a, b) -> v[a.intValue()] < v[b.intValue()] ? -1
                : v[a.intValue()] > v[b.intValue()] ? 1 : a.intValue() - b.intValue());
        List keys = new ArrayList();
        List tgts = new ArrayList();
        for (int i = 0; i < order.length; i++) {
            int idx = order[i].intValue();
            // A value equal to the last kept key is a repeat and is skipped.
            if (!keys.isEmpty() && ((Integer) keys.get(keys.size() - 1)).intValue() == values[idx]) {
                continue;
            }
            keys.add(Integer.valueOf(values[idx]));
            tgts.add(targets[idx]);
        }
        s.keys = new int[keys.size()];
        for (int i = 0; i < s.keys.length; i++) {
            s.keys[i] = ((Integer) keys.get(i)).intValue();
        }
        s.targets = tgts.toArray();
        // The default target is needed too; getBytes resolves it like the others and refuses one
        // that is not a label.
        s.dflt = defaultTarget;
    }

    // ------------------------------------------------------------------ exceptions

    /**
     * Protects the code from start up to (not including) end with a handler of the given type
     * (null catches everything) that begins here. The handler stores the exception in a new local,
     * which is returned.
     */
    public Object startCatch(Object start, Object end, Class type) {
        // The handler's code starts here with the ASTORE, so the caller must be where the handler
        // code belongs, usually after a jump past it. The local gets the caught type, or Throwable
        // for a catch-all.
        checkMethod();
        Local ex = (Local) createLocal(type == null ? Throwable.class : type);
        Insn handler = (Insn) emitVar(Opcodes.ASTORE, ex);
        // Start and end may be any labels of the method, also ones made later; they are resolved
        // when the class is written, and an empty range is dropped then.
        current.handlers.add(new Object[] { start, end, handler, type == null ? null : Type.getInternalName(type) });
        return ex;
    }

    // ------------------------------------------------------------------ reflection helpers

    /** A public static method (also found when not public or not static, as a fallback). */
    public static Method getStaticMethod(Class c, String name, Class[] params) {
        // Both method lookups go through findMethod: public methods first, then declared ones of
        // any visibility up the superclass chain.
        return findMethod(c, name, params);
    }

    public static Method getInstanceMethod(Class c, String name, Class[] params) {
        return findMethod(c, name, params);
    }

    /** A method of any visibility, declared by the class or one of its superclasses. */
    public static Method getDeclaredMethod(Class c, String name, Class[] params) {
        // Starts with methods declared by the class and its superclasses, whatever their
        // visibility; a method found only through an interface comes from findMethod, which throws
        // NoSuchMethodError when every lookup fails.
        for (Class k = c; k != null; k = k.getSuperclass()) {
            try {
                return k.getDeclaredMethod(name, params);
            } catch (NoSuchMethodException e) {
                // try the superclass
            }
        }
        return findMethod(c, name, params);
    }

    public static Constructor getConstructor(Class c, Class[] params) {
        try {
            // A public constructor first, then a declared one of any visibility; a miss throws
            // NoSuchMethodError naming the signature, such as java.lang.String.<init>(int,char).
            return c.getConstructor(params);
        } catch (NoSuchMethodException e) {
            try {
                return c.getDeclaredConstructor(params);
            } catch (NoSuchMethodException e2) {
                throw new NoSuchMethodError(c.getName() + ".<init>" + signature(params));
            }
        }
    }

    /**
     * All three field lookups share findField.
     */
    public static Field getInstanceField(Class c, String name) {
        return findField(c, name);
    }

    public static Field getStaticField(Class c, String name) {
        return findField(c, name);
    }

    public static Field getDeclaredField(Class c, String name) {
        return findField(c, name);
    }

    private static Method findMethod(Class c, String name, Class[] params) {
        // A null parameter array means no parameters.
        if (params == null) {
            params = new Class[0];
        }
        try {
            // getMethod finds public methods, inherited and interface ones included; the loop then
            // tries declared methods of any visibility up the superclass chain. A miss throws
            // NoSuchMethodError such as a.B.run(int).
            return c.getMethod(name, params);
        } catch (NoSuchMethodException e) {
            // not public: look through the declared members
        }
        for (Class k = c; k != null; k = k.getSuperclass()) {
            try {
                return k.getDeclaredMethod(name, params);
            } catch (NoSuchMethodException e) {
                // next
            }
        }
        throw new NoSuchMethodError(c.getName() + "." + name + signature(params));
    }

    private static Field findField(Class c, String name) {
        try {
            // Public fields first, inherited ones included, then declared fields of any visibility
            // up the superclass chain; a miss throws NoSuchFieldError.
            return c.getField(name);
        } catch (NoSuchFieldException e) {
            // not public
        }
        for (Class k = c; k != null; k = k.getSuperclass()) {
            try {
                return k.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // next
            }
        }
        throw new NoSuchFieldError(c.getName() + "." + name);
    }

    /**
     * Formats parameter classes for error messages, such as (int,java.lang.String), with a null
     * entry written as null.
     */
    private static String signature(Class[] params) {
        StringBuffer b = new StringBuffer("(");
        for (int i = 0; params != null && i < params.length; i++) {
            if (i > 0) {
                b.append(',');
            }
            b.append(params[i] == null ? "null" : params[i].getName());
        }
        return b.append(')').toString();
    }

    // ------------------------------------------------------------------ output

    /** Writes the class built since startClass. */
    public byte[] getBytes() {
        checkClass();
        // COMPUTE_MAXS makes ASM work out the maximum stack depth and local count, which is why
        // writeMethod passes zeros to visitMaxs.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(CLASS_VERSION, classAccess, className, null, superName, interfaceNames);
        if (sourceFile != null) {
            cw.visitSource(sourceFile, null);
        }
        // Fields are written in declaration order, without generic signature or constant value.
        for (int i = 0; i < fields.size(); i++) {
            FieldInfo f = (FieldInfo) fields.get(i);
            FieldVisitor fv = cw.visitField(f.access, f.name, f.desc, null, null);
            fv.visitEnd();
        }
        // Methods are written in declaration order, the constructor first.
        for (int i = 0; i < methods.size(); i++) {
            writeMethod(cw, (MethodInfo) methods.get(i));
        }
        cw.visitEnd();
        return cw.toByteArray();
    }

    private void writeMethod(ClassWriter cw, MethodInfo m) {
        // The method's code is replayed from its instruction list; its declared exceptions go into
        // the method header.
        MethodVisitor mv = cw.visitMethod(m.access, m.name, m.desc, null, m.exceptions);
        mv.visitCode();
        List code = m.code;
        int n = code.size();

        // every marker resolves to the next real instruction (or to the end of the code)
        int[] eff = new int[n + 1];
        // eff[i] is the first non-marker at or after i, or n: for [mark, iload, mark, mark,
        // ireturn, mark] it is [1, 1, 4, 4, 4, 6], with eff[6] = 6.
        int next = n;
        eff[n] = n;
        for (int i = n - 1; i >= 0; i--) {
            if (((Insn) code.get(i)).kind != MARK) {
                next = i;
            }
            eff[i] = next;
        }
        // One Label slot per position plus one for the end, filled only where a branch, switch,
        // handler or line number refers to it.
        Label[] labels = new Label[n + 1];
        int[] lines = new int[n];
        int[] lineSeqs = new int[n];

        // First pass: line numbers move to the instruction their marker resolves to, the highest
        // stamp winning, and each branch and switch target gets its label; a missing target fails
        // here.
        for (int i = 0; i < n; i++) {
            Insn x = (Insn) code.get(i);
            if (x.line > 0) {
                int p = eff[i];
                // A line number on a marker at the very end has no instruction to attach to and is
                // dropped.
                if (p < n && x.lineSeq > lineSeqs[p]) {
                    lines[p] = x.line;
                    lineSeqs[p] = x.lineSeq;
                    labelAt(labels, p);
                }
            }
            if (x.kind == JUMP) {
                if (x.target == null) {
                    throw new IllegalStateException("branch without target in " + className + "." + m);
                }
                labelFor(m, eff, labels, x.target);
            } else if (x.kind == SWITCH) {
                if (x.keys == null) {
                    throw new IllegalStateException("switch without targets in " + className + "." + m);
                }
                labelFor(m, eff, labels, x.dflt);
                for (int k = 0; k < x.targets.length; k++) {
                    labelFor(m, eff, labels, x.targets[k]);
                }
            }
        }

        // Handlers are visited before any code because ASM needs visitTryCatchBlock before the
        // labels it names are visited. The JVM searches the exception table in this order, so a
        // handler added earlier wins over a later one covering the same code.
        for (int h = 0; h < m.handlers.size(); h++) {
            Object[] hd = (Object[]) m.handlers.get(h);
            // Both bounds resolve to instruction positions; start and end markers with no
            // instruction between them resolve to the same position.
            int s = position(m, eff, hd[0]);
            int e = position(m, eff, hd[1]);
            if (s >= e) {
                continue; // empty range: nothing to protect
            }
            mv.visitTryCatchBlock(labelFor(m, eff, labels, hd[0]), labelFor(m, eff, labels, hd[1]),
                    labelFor(m, eff, labels, hd[2]), (String) hd[3]);
        }

        // Second pass: markers are skipped, and a labelled position gets its label and its line
        // number before the instruction itself.
        for (int i = 0; i < n; i++) {
            Insn x = (Insn) code.get(i);
            if (x.kind == MARK) {
                continue;
            }
            if (labels[i] != null) {
                mv.visitLabel(labels[i]);
                if (lines[i] > 0) {
                    mv.visitLineNumber(lines[i], labels[i]);
                }
            }
            switch (x.kind) {
                case OP:
                    mv.visitInsn(x.opcode);
                    break;
                case INT:
                    mv.visitIntInsn(x.opcode, x.operand);
                    break;
                case VAR:
                    // iinc has its own visit call carrying the increment.
                    if (x.opcode == Opcodes.IINC) {
                        mv.visitIincInsn(x.var.index, x.operand);
                    } else {
                        mv.visitVarInsn(x.opcode, x.var.index);
                    }
                    break;
                case TYPE:
                    mv.visitTypeInsn(x.opcode, x.owner);
                    break;
                case FIELD:
                    mv.visitFieldInsn(x.opcode, x.owner, x.name, x.desc);
                    break;
                case METHOD:
                    mv.visitMethodInsn(x.opcode, x.owner, x.name, x.desc, x.itf);
                    break;
                case JUMP:
                    mv.visitJumpInsn(x.opcode, labelFor(m, eff, labels, x.target));
                    break;
                case LDC:
                    mv.visitLdcInsn(x.cst);
                    break;
                case SWITCH: {
                    Label[] targets = new Label[x.targets.length];
                    for (int k = 0; k < targets.length; k++) {
                        targets[k] = labelFor(m, eff, labels, x.targets[k]);
                    }
                    mv.visitLookupSwitchInsn(labelFor(m, eff, labels, x.dflt), x.keys, targets);
                    break;
                }
                default:
                    throw new IllegalStateException("unknown instruction kind " + x.kind);
            }
        }
        // A label at the end lets a branch or a handler range reach past the last instruction.
        if (labels[n] != null) {
            mv.visitLabel(labels[n]);
        }
        // The RETURN comes after the end label, so a jump to the end marker of the constructor or
        // static initializer lands on it.
        if (m.autoReturn) {
            mv.visitInsn(Opcodes.RETURN);
        }
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * The label must be an Insn added to this method and still at its recorded index; a label from
     * another method or class is refused. The result is the resolved position, not the marker's
     * own index.
     */
    private int position(MethodInfo m, int[] eff, Object label) {
        if (!(label instanceof Insn)) {
            throw new IllegalArgumentException("not a label: " + label);
        }
        Insn x = (Insn) label;
        if (x.method != m || x.index >= m.code.size() || m.code.get(x.index) != x) {
            throw new IllegalStateException("label " + x + " does not belong to " + className + "." + m);
        }
        return eff[x.index];
    }

    /**
     * labelAt makes at most one Label per position, so all markers resolving there share it.
     */
    private Label labelFor(MethodInfo m, int[] eff, Label[] labels, Object label) {
        return labelAt(labels, position(m, eff, label));
    }

    private static Label labelAt(Label[] labels, int p) {
        if (labels[p] == null) {
            labels[p] = new Label();
        }
        return labels[p];
    }

    // ------------------------------------------------------------------ emit helpers

    private Object add(Insn i) {
        // Every emitted instruction goes through here, which fails when no method is current and
        // records the owner and index that position checks later.
        checkMethod();
        i.method = current;
        i.index = current.code.size();
        current.code.add(i);
        return i;
    }

    private Object op(int opcode) {
        return add(new Insn(OP, opcode));
    }

    private Object intInsn(int opcode, int operand) {
        Insn i = new Insn(INT, opcode);
        i.operand = operand;
        return add(i);
    }

    private Object emitVar(int opcode, Local l) {
        Insn i = new Insn(VAR, opcode);
        i.var = l;
        return add(i);
    }

    private static Insn typeInsn(int opcode, String internal) {
        Insn i = new Insn(TYPE, opcode);
        i.owner = internal;
        return i;
    }

    private static Insn fieldInsn(int opcode, String owner, String name, String desc) {
        Insn i = new Insn(FIELD, opcode);
        i.owner = owner;
        i.name = name;
        i.desc = desc;
        return i;
    }

    private static Insn methodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        Insn i = new Insn(METHOD, opcode);
        i.owner = owner;
        i.name = name;
        i.desc = desc;
        i.itf = itf;
        return i;
    }

    private static String typeInsnOperand(Type t) {
        return t.getSort() == Type.ARRAY ? t.getDescriptor() : t.getInternalName();
    }

    /**
     * A null handle, such as a findLocal miss, gives the message "no such local variable".
     */
    private static Local local(Object o) {
        if (o instanceof Local) {
            return (Local) o;
        }
        throw new IllegalArgumentException(o == null ? "no such local variable" : "not a local variable: " + o);
    }

    private void checkClass() {
        if (className == null) {
            throw new IllegalStateException("startClass has not been called");
        }
    }

    private void checkMethod() {
        checkClass();
        if (current == null) {
            throw new IllegalStateException("no current method in " + className);
        }
    }

    // ------------------------------------------------------------------ type names

    /** "a.b.C" to "a/b/C"; array names ("x.Y[]" or "[Lx.Y;") to descriptors. */
    private static String internalName(String name) {
        // Plain names swap dots for slashes, so java.lang.String gives java/lang/String; array
        // names become descriptors, so java.lang.String[] and [Ljava.lang.String; both give
        // [Ljava/lang/String;.
        if (name.endsWith("[]") || name.startsWith("[")) {
            return typeOfName(name).getDescriptor();
        }
        return name.replace('.', '/');
    }

    /**
     * The type of a Java type name: a primitive keyword, a class name, "T[]" forms, or a
     * Class.getName() array form.
     */
    private static Type typeOfName(String name) {
        name = name.trim();
        if (name.startsWith("[")) {
            return Type.getType(name.replace('.', '/'));
        }
        int dims = 0;
        while (name.endsWith("[]")) {
            dims++;
            name = name.substring(0, name.length() - 2).trim();
        }
        // Any name that is not a primitive keyword is taken as a class name.
        Type base;
        if (name.equals("void")) base = Type.VOID_TYPE;
        else if (name.equals("boolean")) base = Type.BOOLEAN_TYPE;
        else if (name.equals("byte")) base = Type.BYTE_TYPE;
        else if (name.equals("char")) base = Type.CHAR_TYPE;
        else if (name.equals("short")) base = Type.SHORT_TYPE;
        else if (name.equals("int")) base = Type.INT_TYPE;
        else if (name.equals("long")) base = Type.LONG_TYPE;
        else if (name.equals("float")) base = Type.FLOAT_TYPE;
        else if (name.equals("double")) base = Type.DOUBLE_TYPE;
        else base = Type.getObjectType(name.replace('.', '/'));
        if (dims == 0) {
            return base;
        }
        StringBuffer d = new StringBuffer();
        for (int i = 0; i < dims; i++) {
            d.append('[');
        }
        return Type.getType(d.append(base.getDescriptor()).toString());
    }
}
