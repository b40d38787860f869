/* Stand-in for the native wallet library libokane_wallet_v2023.07.01: a JNI shim that forwards each
 * native method of com.selvino.wallet.OkaneWallet to the static method of the same name and
 * signature in the Java core stubs.wallet.WalletCore (test classpath). Built by the pom with gcc. */
#include <jni.h>

#define CORE "stubs/wallet/WalletCore"

static jclass core_cls;

/* FindClass uses the loader of OkaneWallet here (JNI_OnLoad of the library it loaded, or one of its
 * native methods), which also sees the test classpath under surefire and exec:java. */
static jclass core(JNIEnv *env)
{
    if (core_cls == NULL) {
        jclass c = (*env)->FindClass(env, CORE);
        if (c == NULL) return NULL;
        core_cls = (jclass) (*env)->NewGlobalRef(env, c);
        (*env)->DeleteLocalRef(env, c);
    }
    return core_cls;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK) return JNI_ERR;
    if (core(env) == NULL) (*env)->ExceptionClear(env); /* retried at the first call */
    return JNI_VERSION_1_8;
}

static jmethodID mid(JNIEnv *env, jmethodID *cache, const char *name, const char *sig)
{
    jclass c = core(env);
    if (c == NULL) return NULL;
    if (*cache == NULL) *cache = (*env)->GetStaticMethodID(env, c, name, sig);
    return *cache;
}

/* One forwarding function: R return type, K Call...Method kind, ret 0 value, N name, S signature,
 * P extra parameters, A extra arguments. */
#define FWD(R, K, N, S, P, A) \
    JNIEXPORT R JNICALL Java_com_selvino_wallet_OkaneWallet_##N(JNIEnv *env, jobject self, jlong h P) \
    { \
        static jmethodID m; \
        if (mid(env, &m, #N, S) == NULL) return (R) 0; \
        return (*env)->CallStatic##K##Method(env, core_cls, m, h A); \
    }
#define C ,

JNIEXPORT jlong JNICALL Java_com_selvino_wallet_OkaneWallet_construct(JNIEnv *env, jobject self)
{
    static jmethodID m;
    if (mid(env, &m, "construct", "()J") == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, core_cls, m);
}

JNIEXPORT void JNICALL Java_com_selvino_wallet_OkaneWallet_destruct(JNIEnv *env, jobject self, jlong h)
{
    static jmethodID m;
    if (mid(env, &m, "destruct", "(J)V") == NULL) return;
    (*env)->CallStaticVoidMethod(env, core_cls, m, h);
}

FWD(jstring, Object, generateSeed, "(J)Ljava/lang/String;", , )
FWD(jboolean, Boolean, importSeed, "(JLjava/lang/String;)Z", C jstring a, C a)
FWD(jboolean, Boolean, createCredentials, "(JLjava/lang/String;)Z", C jstring a, C a)
FWD(jstring, Object, getCredential, "(JLjava/lang/String;)Ljava/lang/String;", C jstring a, C a)
FWD(jboolean, Boolean, setCredential, "(JLjava/lang/String;Ljava/lang/String;)Z", C jstring a C jstring b, C a C b)
FWD(jboolean, Boolean, login, "(JLjava/lang/String;)Z", C jstring a, C a)
FWD(jint, Int, getNumAccts, "(J)I", , )
FWD(jint, Int, genAcct, "(JII)I", C jint a C jint b, C a C b)
FWD(jstring, Object, getAcct, "(JI)Ljava/lang/String;", C jint a, C a)
FWD(jstring, Object, getPubKeyFull, "(JI)Ljava/lang/String;", C jint a, C a)
FWD(jint, Int, getAcctToken, "(JI)I", C jint a, C a)
FWD(jboolean, Boolean, addConstraint, "(JII)Z", C jint a C jint b, C a C b)
FWD(jboolean, Boolean, removeConstraint, "(JI)Z", C jint a, C a)
FWD(jboolean, Boolean, importAccount, "(JILjava/lang/String;I)Z", C jint a C jstring b C jint c, C a C b C c)
FWD(jstring, Object, exportAccount, "(JI)Ljava/lang/String;", C jint a, C a)
FWD(jboolean, Boolean, setToken, "(JI)Z", C jint a, C a)
FWD(jint, Int, getToken, "(J)I", , )
FWD(jboolean, Boolean, loadTransaction, "(JLjava/lang/String;Ljava/lang/String;)Z", C jstring a C jstring b, C a C b)
FWD(jstring, Object, signTransaction, "(JI)Ljava/lang/String;", C jint a, C a)
FWD(jboolean, Boolean, resetTransaction, "(J)Z", , )
FWD(jboolean, Boolean, addEntropy, "(JI)Z", C jint a, C a)
FWD(jboolean, Boolean, lockUpdate, "(J)Z", , )
FWD(jboolean, Boolean, tupRequired, "(J)Z", , )
FWD(jboolean, Boolean, authenticated, "(J)Z", , )
FWD(jboolean, Boolean, tupPass, "(JI)Z", C jint a, C a)
