package com.alvefen.core.text.writer.code;

import com.alvefen.core.lang.MultiPartName;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Stream;

import javax.annotation.processing.Generated;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class CodeGenAnnotation {

    private final @NonNull MultiPartName className;

    private final @NonNull String text;

    private CodeGenAnnotation(@NonNull Class<? extends Annotation> className,@NonNull String text) {
        this.className = MultiPartName.fromClass(className);
        this.text = text;
    }

    private CodeGenAnnotation(@NonNull MultiPartName className,@NonNull String text) {
        this.className = className;
        this.text = text;
    }

    public void addImports(@NonNull CodeContext ctx) {
        ctx.addImport(className);
    }

    public @NonNull String typeString() {
        return text;
    }

    public @NonNull AnnotatedCodeGenType wrap(@NonNull TypeCodeGenerator type) {
        if (type instanceof AnnotatedCodeGenType a)
            return a.annotations.contains(this) ? a : new AnnotatedCodeGenType(a.type,Stream.concat(a.annotations.stream(),Stream.of(this)).toArray(CodeGenAnnotation[]::new));
        return new AnnotatedCodeGenType(type,this);
    }

    public static final @NonNull CodeGenAnnotation nonNull =
            new CodeGenAnnotation(NonNull.class,"@NonNull");

    public static final @NonNull CodeGenAnnotation nullable =
            new CodeGenAnnotation(Nullable.class,"@Nullable");

    public static final @NonNull CodeGenAnnotation override =
            new CodeGenAnnotation(Override.class,"@Override");

    public static final @NonNull CodeGenAnnotation deprecated =
            new CodeGenAnnotation(Deprecated.class,"@Deprecated");

    public static final @NonNull CodeGenAnnotation generated(@Nullable String value) {
        if (value != null)
            return new CodeGenAnnotation(Generated.class,"@Generated(\"" + value.replace("\"","\\\"") + "\")");
        return new CodeGenAnnotation(Generated.class,"@Generated");
    }

    public static final @NonNull CodeGenAnnotation suppressWarning(@NonNull String value) {
        return new CodeGenAnnotation(SuppressWarnings.class, "@SuppressWarnings(\"" + value.replace("\"","\\\"") + "\")");
    }

    public static class AnnotatedCodeGenType implements TypeCodeGenerator {
        private final @NonNull TypeCodeGenerator type;

        private final @NonNull String annotationBase;

        private final @NonNull List< @NonNull CodeGenAnnotation> annotations;

        private AnnotatedCodeGenType(@NonNull TypeCodeGenerator type,@NonNull CodeGenAnnotation ... annotations) {
            this.type = type;
            this.annotations = Arrays.asList(annotations);
            var sj = new StringJoiner(" ");
            for (var annotation: this.annotations)
                sj.add(annotation.typeString());
            annotationBase = sj.toString();
        }

        @Override
        public @NonNull String codeGenTypeString(int usage) {
            // Usage 0 asks for the bare type without annotations
            if (usage == 0) {
                return type.codeGenTypeString(0);
            }
            return annotationBase + " " + type.codeGenTypeString(usage);
        }

        @Override
        public void codeGenWriteImports(@NonNull CodeContext ctx) {
            for (var annotation: annotations)
                annotation.addImports(ctx);
            type.codeGenWriteImports(ctx);
        }
    }

}
