/*
 * Stand-in for PMD 4.2.5's net.sourceforge.pmd.typeresolution.visitors.PMDASMVisitor, which was
 * written against asm 3's interfaces (ClassVisitor, MethodVisitor, FieldVisitor, AnnotationVisitor,
 * SignatureVisitor) and fails to load where asm 9, whose visitors are abstract classes, stands
 * first on the class path. It shadows the jar's class (the build's classes come before the jars)
 * with the same members and behaviour on asm 9: PMDASMClassLoader reads a class with it and takes
 * the names of the classes that class uses (simple name to full name) and its inner classes.
 */
package net.sourceforge.pmd.typeresolution.visitors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.signature.SignatureReader;
import org.objectweb.asm.signature.SignatureVisitor;

public class PMDASMVisitor extends ClassVisitor
{
    private Map<String, String> packages = new HashMap<String, String>();

    private AnnotationVisitor annotationVisitor = new PMDAnnotationVisitor(this);

    private FieldVisitor fieldVisitor = new PMDFieldVisitor(this);

    private SignatureVisitor sigVisitor = new PMDSignatureVisitor(this);

    private MethodVisitor methodVisitor = new PMDMethodVisitor(this);

    public List<String> innerClasses;

    public PMDASMVisitor()
    {
        // asm 9's visitor classes need an api level, unlike asm 3's interfaces; at ASM9 the
        // inherited methods for newer class-file parts, such as record components and permitted
        // subclasses, throw no UnsupportedOperationException and, having no delegate, do nothing,
        // so those parts add no names.
        super(Opcodes.ASM9);
    }

    public Map<String, String> getPackages()
    {
        return packages;
    }

    public List<String> getInnerClasses()
    {
        return innerClasses;
    }

    /** Records an internal name under its simple name (and, for an inner class, under its own name and Outer.Inner). */
    private String parseClassName(String name)
    {
        if (name == null) {
            return null;
        }
        String className = name;
        int n = name.lastIndexOf('/');
        if (n > -1) {
            className = name.substring(n + 1);
        }
        name = name.replace('/', '.');
        packages.put(className, name);
        n = className.indexOf('$');
        if (n > -1) {
            packages.put(className.substring(n + 1), name);
            packages.put(className.replace('$', '.'), name);
        }
        return name;
    }

    private void parseClassName(String[] names)
    {
        if (names != null) {
            for (String s : names) {
                parseClassName(s);
            }
        }
    }

    private void extractSignature(String sig)
    {
        if (sig != null) {
            new SignatureReader(sig).accept(sigVisitor);
        }
    }

    public void visit(int version, int access, String name, String sig, String superName, String[] interfaces)
    {
        parseClassName(name);
        parseClassName(interfaces);
        if (sig != null) {
            extractSignature(sig);
        }
    }

    public AnnotationVisitor visitAnnotation(String desc, boolean visible)
    {
        addType(Type.getType(desc));
        return annotationVisitor;
    }

    public FieldVisitor visitField(int access, String name, String desc, String sig, Object value)
    {
        if (sig != null) {
            extractSignature(sig);
        }
        addType(Type.getType(desc));
        if (value instanceof Type) {
            addType((Type) value);
        }
        return fieldVisitor;
    }

    public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exceptions)
    {
        if (sig != null) {
            extractSignature(sig);
        }
        addMethodDesc(desc);
        parseClassName(exceptions);
        return methodVisitor;
    }

    public void visitInnerClass(String name, String outerName, String innerName, int access)
    {
        if (innerClasses == null) {
            innerClasses = new ArrayList<String>();
        }
        if (!innerClasses.contains(name.replace('/', '.'))) {
            innerClasses.add(name.replace('/', '.'));
        }
        packages.put(innerName, name.replace('/', '.'));
    }

    private void addMethodDesc(String desc)
    {
        addTypes(desc);
        addType(Type.getReturnType(desc));
    }

    private void addTypes(String desc)
    {
        for (Type type : Type.getArgumentTypes(desc)) {
            addType(type);
        }
    }

    private void addType(Type type)
    {
        switch (type.getSort()) {
        case Type.ARRAY:
            addType(type.getElementType());
            break;
        case Type.OBJECT:
            parseClassName(type.getClassName().replace('.', '/'));
            break;
        }
    }

    private static class PMDFieldVisitor extends FieldVisitor
    {
        private PMDASMVisitor parent;

        public PMDFieldVisitor(PMDASMVisitor visitor)
        {
            super(Opcodes.ASM9);
            parent = visitor;
        }

        public AnnotationVisitor visitAnnotation(String desc, boolean visible)
        {
            parent.addType(Type.getType(desc));
            return parent.annotationVisitor;
        }
    }

    private static class PMDAnnotationVisitor extends AnnotationVisitor
    {
        private PMDASMVisitor parent;

        public PMDAnnotationVisitor(PMDASMVisitor visitor)
        {
            super(Opcodes.ASM9);
            parent = visitor;
        }

        public AnnotationVisitor visitAnnotation(String name, String desc)
        {
            parent.addType(Type.getType(desc));
            return this;
        }

        public void visitEnum(String name, String desc, String value)
        {
            parent.addType(Type.getType(desc));
        }

        public AnnotationVisitor visitArray(String name)
        {
            return this;
        }

        public void visit(String name, Object value)
        {
            if (value instanceof Type) {
                parent.addType((Type) value);
            }
        }
    }

    /** asm 9's SignatureVisitor hands itself on from the visits that return a visitor, as the jar's class does. */
    private static class PMDSignatureVisitor extends SignatureVisitor
    {
        private PMDASMVisitor parent;

        public PMDSignatureVisitor(PMDASMVisitor visitor)
        {
            super(Opcodes.ASM9);
            parent = visitor;
        }

        public void visitClassType(String name)
        {
            parent.parseClassName(name);
        }

        public void visitInnerClassType(String name)
        {
            parent.parseClassName(name);
        }
    }

    private static class PMDMethodVisitor extends MethodVisitor
    {
        private PMDASMVisitor parent;

        public PMDMethodVisitor(PMDASMVisitor visitor)
        {
            super(Opcodes.ASM9);
            parent = visitor;
        }

        public AnnotationVisitor visitParameterAnnotation(int parameter, String desc, boolean visible)
        {
            parent.addType(Type.getType(desc));
            return parent.annotationVisitor;
        }

        public void visitTypeInsn(int opcode, String desc)
        {
            if (desc.charAt(0) == '[') {
                parent.addType(Type.getType(desc));
            } else {
                parent.parseClassName(desc);
            }
        }

        public void visitFieldInsn(int opcode, String owner, String name, String desc)
        {
            parent.parseClassName(owner);
            parent.addType(Type.getType(desc));
        }

        /**
         * asm 9 calls this five-argument form, while asm 3's MethodVisitor, which the jar's class
         * implemented, had only the first four arguments; isInterface is ignored here.
         */
        public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface)
        {
            parent.parseClassName(owner);
            parent.addMethodDesc(desc);
        }

        public void visitLdcInsn(Object cst)
        {
            if (cst instanceof Type) {
                parent.addType((Type) cst);
            } else if (cst instanceof String) {
                parent.parseClassName((String) cst);
            }
        }

        public void visitMultiANewArrayInsn(String desc, int dims)
        {
            parent.addType(Type.getType(desc));
        }

        public void visitLocalVariable(String name, String desc, String sig, Label start, Label end, int index)
        {
            parent.extractSignature(sig);
        }

        public void visitTryCatchBlock(Label start, Label end, Label handler, String type)
        {
            parent.parseClassName(type);
        }

        public AnnotationVisitor visitAnnotationDefault()
        {
            return parent.annotationVisitor;
        }

        public AnnotationVisitor visitAnnotation(String desc, boolean visible)
        {
            parent.addType(Type.getType(desc));
            return parent.annotationVisitor;
        }
    }
}
