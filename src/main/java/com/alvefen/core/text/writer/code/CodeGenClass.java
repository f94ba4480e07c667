/*
 * Builds one Java class or interface and prints it as a complete source file. Callers add
 * annotations, fields, constructors, methods, supertypes and static code through the builder
 * methods, some of which also register imports in the shared CodeContext. done() adds the imports
 * for the supertypes, finishes the fields and the static block, and returns the parent. It must
 * run before generateCode, which prints the package line and the import set first. The output is
 * the package, imports, javadoc, annotations and header, then fields, methods and the static block
 * in that order.
 */
package com.alvefen.core.text.writer.code;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.style.ConsoleStyle;
import com.alvefen.core.type.Type;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class CodeGenClass<@NonNull P> extends CodeGenBase<P> implements TypeCodeGenerator {

    private final @NonNull CodeGenCodeBlock<CodeGenClass<P>>    staticCodeBlock;

    private final @NonNull CodeGenJavaDoc<CodeGenClass<P>>      javaDoc;

    /**
     * Keyed by the bare field name and kept in insertion order. Adding a field whose name is
     * already present replaces it but keeps its original slot.
     */
    private final @NonNull Map<@NonNull String,@NonNull  CodeGenField<CodeGenClass<P>>>      fields;

    private final @NonNull ArrayList< @NonNull CodeGenMethod<CodeGenClass<P>>>    methods;

    private final @NonNull ArrayList<CodeGenAnnotation> annotations;


    /**
     * Null means no extends clause is printed.
     */
    protected @Nullable TypeCodeGenerator classExtends;

    protected final @NonNull List<@NonNull TypeCodeGenerator> classImplements = new ArrayList<>();

    CodeGenClass(@NonNull CodeContext codeCtx,
                 @NonNull P parent,
                 @NonNull MultiPartName name,
                 int modifiers) {
        super(parent, codeCtx,name,modifiers);
        fields = new LinkedHashMap<>();
        methods = new ArrayList<>();
        annotations = new ArrayList<>(2);

        javaDoc = new CodeGenJavaDoc<>(this,codeCtx,name);
        // The static block writes into a printer made by TextPrinter.forString from the actor
        // context, with TextPrinter::done handed over as its finishing step.
        staticCodeBlock =new CodeGenCodeBlock<>(this,codeCtx,name,TextPrinter.forString(codeCtx.ctx),TextPrinter::done);

    }

    @Override
    public void codeGenWriteImports(@NonNull CodeContext codeCtx) {
        // Registers this class's full name so code that references it gets an import. CodeContext
        // skips it when the package is the same.
        codeCtx.addImport(name());
    }

    @Override
    public @NonNull String codeGenTypeString(int usageFlags) {
        return name().shortName();
    }

    public @NonNull String     simpleName() {
        return name().shortName();
    }

    public final @NonNull CodeGenClass<P> addImport(@NonNull TypeCodeGenerator type) {
        type.codeGenWriteImports(codeCtx);
        return this;
    }

    public @NonNull CodeGenClass<P> addImport(@NonNull Class<?> type) {
        codeCtx.addImport(type);
        return this;
    }

    public @NonNull CodeGenClass<P> addAnnotation(@NonNull CodeGenAnnotation annotation) {
        annotation.addImports(codeCtx);
        annotations.add(annotation);
        return this;
    }

    public @Nullable CodeGenField<CodeGenClass<P>> tryGetField(@NonNull String fieldName) {
        return fields.get(fieldName);
    }

    /**
     * Returns the first added method with the given name, so among overloads the earliest one
     * wins. Returns null if none match.
     */
    public @Nullable CodeGenMethod<CodeGenClass<P>> tryGetMethod(@NonNull String methodName, @NonNull Type<?>... parameters) {
        // TO DO: Compare parameters
        for (var method: methods)
            if (method.methodName().equals(methodName))
                return method;
        return null;
    }

    public @NonNull CodeGenField<CodeGenClass<P>> addField(int modifiers,
                                                           @NonNull MultiPartName type,
                                                           @NonNull String name) {
        // The field's full name is the class name plus the field name, e.g. com.x.Foo and count
        // give com.x.Foo.count, while the map key stays count.
        var field = new CodeGenField<>(this,codeCtx,CodeGenType.valueOf(type),name().append(name),modifiers);
        fields.put(name,field);
        return field;
    }

    public @NonNull CodeGenField<CodeGenClass<P>> addField(int modifiers,
                                                           @NonNull CodeGenAnnotation annotation,
                                                           @NonNull TypeCodeGenerator type,
                                                           @NonNull String name) {
        return addField(modifiers,annotation.wrap(type),name);
    }

    public @NonNull CodeGenField<CodeGenClass<P>> addField(int modifiers,
                                                           @NonNull TypeCodeGenerator type,
                                                           @NonNull String name) {
        var field = new CodeGenField<>(this,codeCtx,type,name().append(name),modifiers);
        fields.put(name,field);
        return field;
    }

    public @NonNull CodeGenMethod<CodeGenClass<P>> addConstructor(int modifiers) {
        // A constructor has no return type, and its name repeats the class's short name, so
        // com.x.Foo gets com.x.Foo.Foo.
        var m = new CodeGenMethod<CodeGenClass<P>>(this,codeCtx,null,name().append(simpleName()),modifiers);
        methods.add(m);
        return m;
    }

    public @NonNull CodeGenMethod<CodeGenClass<P>> addMethod(int modifiers,
                                                                   @NonNull CodeGenAnnotation annotation,
                                                                   @NonNull TypeCodeGenerator returnType,
                                                                   @NonNull String methodName) {
        return addMethod(modifiers,annotation.wrap(returnType),methodName);
    }

    public @NonNull CodeGenMethod<CodeGenClass<P>> addMethod(int modifiers,
                                                                   @NonNull Class<?> returnType,
                                                                   @NonNull String methodName) {
        return addMethod(modifiers,CodeGenType.valueOf(returnType),methodName);
    }

    public @NonNull CodeGenMethod<CodeGenClass<P>> addMethod(int modifiers,
                                                             @NonNull TypeCodeGenerator returnType,
                                                             @NonNull String methodName) {
        var m = new CodeGenMethod<CodeGenClass<P>>(this,codeCtx,returnType,name().append(methodName),modifiers);
        methods.add(m);
        return m;
    }

    public @Nullable TypeCodeGenerator extendsType() {
        return classExtends;
    }
    /**
     * Passing null clears any earlier extends type. Returns the base type, so class-specific calls
     * after it need the class reference.
     */
    public @NonNull CodeGenBase<P> setExtends(@Nullable Class<?> type) {
        if (type != null) {
            return setExtends(CodeGenType.valueOf(type));
        }
        classExtends = null;
        return this;
    }

    public @NonNull CodeGenBase<P> setExtends(@Nullable TypeCodeGenerator type) {
        classExtends = type;
        return this;
    }

    public @NonNull CodeGenBase<P> addImplements(@NonNull Class<?> type) {
        return addImplements(CodeGenType.valueOf(type));
    }

    public @NonNull CodeGenBase<P> addImplements(@NonNull TypeCodeGenerator type) {
        classImplements.add(type);
        return this;
    }

    public @NonNull CodeGenJavaDoc<CodeGenClass<P>> javaDoc() {
        return javaDoc;
    }

    public @NonNull CodeGenCodeBlock<CodeGenClass<P>> staticCodeBlock() {
        return staticCodeBlock;
    }

    @Override
    public @NonNull P done() {
        // Supertype imports are added here, not in setExtends, so an extends type replaced before
        // done() leaves no stray import.
        var classExtends = this.classExtends;
        if (classExtends != null)
            classExtends.codeGenWriteImports(codeCtx);

        for (var classImplements: this.classImplements)
            classImplements.codeGenWriteImports(codeCtx);

        for (var field: fields.values())
            field.done();

        staticCodeBlock.done();

        return super.done();
    }

    @Override
    public void generateCode(@NonNull ActorContext ctx,@NonNull TextPrinter out) {
        // A name with one part has no package, so no package line is printed.
        if (name.size() > 1) {
            out.printfln("@blue package $[#1];",name.removeLast().toString());
            out.println();
        }

        // Imports come straight from the shared context, already sorted. Anything registered after
        // this point does not appear.
        if (!codeCtx.imports.isEmpty()) {
            for (var i: codeCtx.imports) {
                out.printfln("@white import $[#1];",i);
            }
            out.println();
        }

        javaDoc.generateCode(ctx,out);
        if (!annotations.isEmpty()) {
            for (var annotation: annotations) {
                out.println(annotation.typeString());
            }
        }
        out.startStyle(ConsoleStyle.FgColor.blue);
        // For an interface, printModifiers omits abstract and final. The keyword interface or
        // class is then chosen from the same bit set.
        printModifiers(out);


        if (Modifier.isInterface(modifiers())) {
            out.print("interface ");
        } else {
            out.print("class ");
        }
        out.print(name.shortName());

        var classExtends = this.classExtends;
        // Usage 1 keeps annotations on annotated types, unlike usage 0.
        if (classExtends != null)
            out.printf(" extends $[#1]",classExtends.codeGenTypeString(1));

        if (!classImplements.isEmpty()) {
            out.print(" implements ");
            // The separator goes before every type except the first, giving "A, B".
            var first = true;
            for (var i: classImplements) {
                if (!first)
                    out.print(", ");
                out.printf("$[#1]",i.codeGenTypeString(1));
                first = false;
            }
        }
        out.println(" {");
        var contents = out.startFormat(Indent.format);
        // One flag spans fields, methods and the static block, so a blank line separates every
        // pair of members but none comes before the first. The blank lines go to the outer
        // printer, while members go to the indented one.
        var first = true;
        for (var field: fields.values()) {
            if (!first)
                out.println();
            first = false;
            field.generateCode(ctx,contents);
        }

        for (var method: methods) {
            if (!first)
                out.println();
            first = false;
            method.generateCode(ctx,contents);
        }

        if (!staticCodeBlock.isEmpty()) {
            if (!first)
                out.println();
            first = false;
            // The static block sits last, inside a static { } wrapper, one indent level deeper
            // than the other members.
            contents.printfln("@blue static @white {");
            var indented = contents.startFormat(Indent.format);
            staticCodeBlock.generateCode(ctx, indented);
            indented.endFormat();
            contents.printfln("@white }");
        }
        contents.endFormat();
        out.printfln("@white }");
    }


}
