/*
 * Recovers method parameter names by reading a class's bytecode with ASM and matching
 * local-variable table entries to argument slots. getParamMetas creates a ServiceParamKeys for
 * each method, keyed by name plus descriptor. That object works out each argument's slot from the
 * descriptor, takes names by slot as local variables are visited, and getParams turns one position
 * into a ParamMetaData with a fallback name. Names appear only when the class file carries
 * local-variable debug information.
 */
package com.ai.aif.csf.module.discover.helper;

import com.ai.aif.csf.servicerouter.discover.InvokerDiscoverApi;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通过ASM读取类文件，获取方法的参数名。
 */
public class ParameterNameUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ParameterNameUtils.class);

    /**
     * 读取类中各方法的参数名，key为方法名+JVM描述符（如 query(Ljava/lang/String;I)Ljava/lang/String;）；
     * 类文件缺失或读取失败时返回已读取的内容。
     */
    public static Map<String, ServiceParamKeys> getParamMetas(Class<?> clazz) {
        Map<String, ServiceParamKeys> metas = new HashMap<>();
        // The leading slash makes the path absolute rather than relative to the class's package;
        // nested classes keep their $ names, so a.b.C$D gives /a/b/C$D.class.
        String resource = "/" + clazz.getName().replace('.', '/') + ".class";
        try (InputStream in = clazz.getResourceAsStream(resource)) {
            if (in == null) {
                LOG.warn("未找到类文件，无法获取参数名:{}", resource);
                return metas;
            }
            // SKIP_FRAMES skips decoding stack-map frames, which names do not need; the
            // local-variable table is still read.
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor,
                        String signature, String[] exceptions) {
                    ServiceParamKeys keys = new ServiceParamKeys(access, descriptor);
                    // Every method gets an entry, including constructors and static initializers,
                    // even without a local-variable table; overloads differ by descriptor.
                    metas.put(name + descriptor, keys);
                    return new MethodVisitor(Opcodes.ASM9) {
                        @Override
                        public void visitLocalVariable(String varName, String varDescriptor,
                                String varSignature, Label start, Label end, int index) {
                            // Called for every local variable, not only parameters;
                            // setLocalVariable keeps only names whose slot belongs to an argument.
                            keys.setLocalVariable(index, varName);
                        }
                    };
                }
            }, ClassReader.SKIP_FRAMES);
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, so a class file that ASM cannot parse yields
            // whatever entries were recorded before the failure.
            LOG.error("读取类文件获取参数名失败:{}", resource, e);
        }
        return metas;
    }

    /**
     * 单个方法的参数名信息
     */
    public static class ServiceParamKeys {

        private final int[] slots;

        private final String[] names;

        private ServiceParamKeys(int access, String descriptor) {
            Type[] args = Type.getArgumentTypes(descriptor);
            slots = new int[args.length];
            names = new String[args.length];
            // Instance methods reserve slot 0 for this, so an instance method query(String, long,
            // int) gets slots 1, 2 and 4.
            int slot = (access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
            for (int i = 0; i < args.length; i++) {
                slots[i] = slot;
                // long/double 占两个局部变量槽
                slot += args[i].getSize();
            }
        }

        private void setLocalVariable(int slot, String name) {
            for (int i = 0; i < slots.length; i++) {
                // The first name reported for an argument slot is kept, and a later variable that
                // reuses the same slot is ignored.
                if (slots[i] == slot && names[i] == null) {
                    names[i] = name;
                    return;
                }
            }
        }

        /**
         * 返回第i个参数（从0开始）的新参数元数据，仅设置paramKey；参数名未知时为 "arg" + i。
         */
        public InvokerDiscoverApi.ParamMetaData getParams(int i) {
            InvokerDiscoverApi.ParamMetaData meta = new InvokerDiscoverApi.ParamMetaData();
            // Out-of-range positions, negatives included, and slots without a name fall back to
            // arg plus the position, so position 2 without debug information gives arg2.
            String name = i >= 0 && i < names.length ? names[i] : null;
            meta.paramKey = name != null ? name : "arg" + i;
            return meta;
        }
    }
}
