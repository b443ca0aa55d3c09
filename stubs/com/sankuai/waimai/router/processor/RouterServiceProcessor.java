// Stand-in for WMRouter's compile-time service discovery (WMRouter is not served): writes each
// @RouterService class, with its keys, to META-INF/router/<interface> for Router to read.
package com.sankuai.waimai.router.processor;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.tools.StandardLocation;

/**
 * Writes plain-text resource lists, where WMRouter's compiler generates registration classes
 * instead. At the last round, each interface named in interfaces() gets one sorted file, with one
 * line per class: the binary class name followed by its keys, split by spaces as Router reads
 * them.
 */
@SupportedAnnotationTypes(RouterServiceProcessor.ANNOTATION)
public class RouterServiceProcessor extends AbstractProcessor {
    static final String ANNOTATION = "com.sankuai.waimai.router.annotation.RouterService";

    private final Map<String, Set<String>> services = new TreeMap<>();

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latestSupported();
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment env) {
        TypeElement annotation = processingEnv.getElementUtils().getTypeElement(ANNOTATION);
        if (annotation != null) {
            for (Element element : env.getElementsAnnotatedWith(annotation)) {
                collect((TypeElement) element);
            }
        }
        if (env.processingOver()) {
            write();
        }
        return false;
    }

    private void collect(TypeElement type) {
        for (AnnotationMirror mirror : type.getAnnotationMirrors()) {
            if (!mirror.getAnnotationType().toString().equals(ANNOTATION)) {
                continue;
            }
            StringBuilder line = new StringBuilder(processingEnv.getElementUtils().getBinaryName(type));
            List<String> interfaces = null;
            for (Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> e : mirror.getElementValues().entrySet()) {
                String name = e.getKey().getSimpleName().toString();
                if (name.equals("interfaces")) {
                    interfaces = values(e.getValue());
                } else if (name.equals("key")) {
                    for (String key : values(e.getValue())) {
                        line.append(' ').append(key);
                    }
                }
            }
            for (String service : interfaces) {
                services.computeIfAbsent(service, k -> new TreeSet<>()).add(line.toString());
            }
        }
    }

    private static List<String> values(AnnotationValue value) {
        List<String> out = new java.util.ArrayList<>();
        Object v = value.getValue();
        if (v instanceof List) {
            for (Object item : (List<?>) v) {
                out.add(strip(((AnnotationValue) item).getValue()));
            }
        } else {
            out.add(strip(v));
        }
        return out;
    }

    private static String strip(Object value) {
        String s = value.toString();
        return s.endsWith(".class") ? s.substring(0, s.length() - 6) : s;
    }

    private void write() {
        for (Map.Entry<String, Set<String>> e : services.entrySet()) {
            try (Writer w = processingEnv.getFiler()
                    .createResource(StandardLocation.CLASS_OUTPUT, "", "META-INF/router/" + e.getKey()).openWriter()) {
                for (String line : e.getValue()) {
                    w.write(line + "\n");
                }
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
