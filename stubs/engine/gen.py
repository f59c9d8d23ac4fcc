#!/usr/bin/env python3
"""Stand-in for the app's native trading engine: generates the JNI forwarding layer.

Reads the JNI headers that javac -h wrote for every class with `native` methods and writes one C
function per native that hands the call to the public static method of the same name in the Java
class engine.<DeclaringClass> (stubs/java/engine), with the same parameters and return type; an
instance native passes its object first as java.lang.Object. Usage: gen.py HEADER_DIR > forward.c
"""
import glob
import os
import re
import sys

PRIM = {'Z': 'jboolean', 'B': 'jbyte', 'C': 'jchar', 'S': 'jshort', 'I': 'jint', 'J': 'jlong',
        'F': 'jfloat', 'D': 'jdouble', 'V': 'void'}
CALL = {'Z': 'Boolean', 'B': 'Byte', 'C': 'Char', 'S': 'Short', 'I': 'Int', 'J': 'Long',
        'F': 'Float', 'D': 'Double', 'V': 'Void'}


def parse(desc):
    """Splits a method descriptor into its parameter descriptors and its return descriptor."""
    params, i = [], 1
    while desc[i] != ')':
        j = i
        while desc[j] == '[':
            j += 1
        j = desc.index(';', j) + 1 if desc[j] == 'L' else j + 1
        params.append(desc[i:j])
        i = j
    return params, desc[i + 1:]


def ctype(d):
    return PRIM.get(d, 'jobject')


block = re.compile(r'Class:\s+(\S+)\s+\*\s+Method:\s+(\S+)\s+\*\s+Signature:\s+(\S+)\s+\*/\s+'
                   r'JNIEXPORT \S+ JNICALL (\S+)\s+\(JNIEnv \*, (jobject|jclass)')
out = ['#include <jni.h>', '']
for header in sorted(glob.glob(os.path.join(sys.argv[1], '*.h'))):
    for cls, method, desc, symbol, kind in block.findall(open(header).read()):
        params, ret = parse(desc)
        simple = cls.split('_')[-1]
        instance = kind == 'jobject'
        # javac -h writes a nested type as Outer/Inner; JNI names it Outer$Inner.
        target = ('(Ljava/lang/Object;' if instance else '(') + re.sub(r'(?<=/)([A-Z]\w*)/', r'\1$', desc[1:])
        args = ''.join(', %s a%d' % (ctype(p), n) for n, p in enumerate(params))
        names = ('self' if instance else '') + ''.join(', a%d' % n for n in range(len(params)))
        names = names.lstrip(', ')
        rtype = ctype(ret)
        fail = 'return;' if ret == 'V' else 'return 0;'
        call = '(*env)->CallStatic%sMethod(env, c, m%s)' % (CALL.get(ret, 'Object'), ', ' + names if names else '')
        out.append('JNIEXPORT %s JNICALL %s(JNIEnv *env, %s self%s) {' % (rtype, symbol, kind, args))
        out.append('\tjclass c = (*env)->FindClass(env, "engine/%s");' % simple)
        out.append('\tjmethodID m = c ? (*env)->GetStaticMethodID(env, c, "%s", "%s") : 0;' % (method, target))
        out.append('\tif (!m) %s' % fail)
        out.append('\t%s%s;' % ('' if ret == 'V' else 'return ', call))
        out.append('}')
        out.append('')
print('\n'.join(out))
