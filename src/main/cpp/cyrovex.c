/* libcyrovex: the inventory's equipment slots and the item move request. */
#include <jni.h>

/*
 * [index, x, y, width, height] of the 12 slots in the panel's 190 x 433 space, all above the grid
 * (y + height <= 200): 0 right weapon, 1 left weapon or shield, 2 helm, 3 armour, 4 pants,
 * 5 gloves, 6 boots, 7 wings, 8 guardian, 9 pendant, 10 and 11 rings.
 */
static const jfloat encaixes[60] = {
    0, 15, 75, 40, 60,
    1, 135, 75, 40, 60,
    2, 75, 30, 40, 40,
    3, 75, 75, 40, 60,
    4, 75, 140, 40, 40,
    5, 15, 140, 40, 40,
    6, 135, 140, 40, 40,
    7, 125, 30, 50, 40,
    8, 15, 30, 40, 40,
    9, 55, 75, 20, 20,
    10, 55, 140, 20, 20,
    11, 115, 140, 20, 20,
};

JNIEXPORT jfloatArray JNICALL
Java_net_cyrovex_mobile_CyroVexEspelhoInventario_lerEncaixes(JNIEnv *env, jclass classe)
{
    jfloatArray dados = (*env)->NewFloatArray(env, 60);
    if (dados != NULL) (*env)->SetFloatArrayRegion(env, dados, 0, 60, encaixes);
    return dados;
}

/*
 * Item move request, a plain 12-byte C1 (the session adds the chain XOR and the transport as for
 * every C1):
 *   [0] C1  [1] 0C (length)  [2] 24  [3] source slot  [4] destination slot
 *   [5..11] the item's record without its slot byte (the 7 bytes kept in infoBruta)
 * The server answers 24, a result (00 moved, FF refused) and the 8-byte record at the destination.
 */
JNIEXPORT jbyteArray JNICALL
Java_net_cyrovex_mobile_CyroVexItemMoveNativo_codificar(
    JNIEnv *env, jclass classe, jint origem, jint destino, jbyteArray item)
{
    jbyte pacote[12] = {(jbyte) 0xC1, 12, 0x24, (jbyte) origem, (jbyte) destino};
    /* A record shorter than 7 bytes leaves ArrayIndexOutOfBoundsException pending. */
    (*env)->GetByteArrayRegion(env, item, 0, 7, pacote + 5);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jbyteArray saida = (*env)->NewByteArray(env, 12);
    if (saida != NULL) (*env)->SetByteArrayRegion(env, saida, 0, 12, pacote);
    return saida;
}
