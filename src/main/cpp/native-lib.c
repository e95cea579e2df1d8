/*
 * native-lib: the GIF encoder behind GIFMakeAsyncTask, on giflib.
 * One GIF is open at a time. Pixels come as ARGB ints; alpha is ignored.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdbool.h>
#include <gif_lib.h>

#define PALETTE_NO_LIMIT 256
#define PALETTE_MONOCHROME 0
#define DISPOSE_NONE 1
#define DISPOSE_BACKGROUND 2

static GifFileType *sGif;
static int sSizeX;
static int sSizeY;
static int sPaletteSize;

#define RED(c) ((GifByteType)(((c) >> 16) & 0xFF))
#define GREEN(c) ((GifByteType)(((c) >> 8) & 0xFF))
#define BLUE(c) ((GifByteType)((c) & 0xFF))

/* The smallest power of two, 2 to 256, that holds count colours. */
static int tableSize(int count)
{
    int size = 2;
    while (size < count && size < 256) {
        size <<= 1;
    }
    return size;
}

/* Graphic control extension: disposal, delay in hundredths of a second, no transparency. */
static void putControl(int delay, int disposal)
{
    GifByteType ext[4];
    ext[0] = (GifByteType)(disposal << 2);
    ext[1] = (GifByteType)(delay & 0xFF);
    ext[2] = (GifByteType)((delay >> 8) & 0xFF);
    ext[3] = 0;
    EGifPutExtension(sGif, GRAPHICS_EXT_FUNC_CODE, 4, ext);
}

/* Writes one frame at the top left with its own colour table. */
static void putImage(GifByteType *pixels, int width, int height, ColorMapObject *map, int delay,
                     int disposal)
{
    if (sGif == NULL) {
        return;
    }
    putControl(delay, disposal);
    if (EGifPutImageDesc(sGif, 0, 0, width, height, false, map) == GIF_OK) {
        EGifPutLine(sGif, pixels, width * height);
    }
}

typedef struct {
    int rgb;
    int index;
} Entry;

static int compareEntry(const void *a, const void *b)
{
    const Entry *ea = a;
    const Entry *eb = b;
    if (ea->rgb != eb->rgb) {
        return ea->rgb < eb->rgb ? -1 : 1;
    }
    return ea->index - eb->index;
}

/* The frame's colours are exactly the given palette; each pixel becomes its colour's index. */
static void addPaletteFrame(JNIEnv *env, jintArray image, int count, jintArray pallet, int width,
                            int height, int delay, int disposal)
{
    int length = (*env)->GetArrayLength(env, pallet);
    int size = tableSize(count);
    jint *colors = (*env)->GetIntArrayElements(env, pallet, NULL);
    ColorMapObject *map = GifMakeMapObject(size, NULL);
    Entry entries[256];
    int n = 0;
    for (int i = 0; i < size; i++) {
        int c = (i < length) ? (colors[i] & 0xFFFFFF) : 0;
        map->Colors[i].Red = RED(c);
        map->Colors[i].Green = GREEN(c);
        map->Colors[i].Blue = BLUE(c);
        if (i < length && i < count) {
            entries[n].rgb = c;
            entries[n].index = i;
            n++;
        }
    }
    (*env)->ReleaseIntArrayElements(env, pallet, colors, JNI_ABORT);
    /* Sorted by colour, the first index of a repeated colour first. */
    qsort(entries, n, sizeof(Entry), compareEntry);

    int pixelCount = width * height;
    int imageLength = (*env)->GetArrayLength(env, image);
    jint *src = (*env)->GetIntArrayElements(env, image, NULL);
    GifByteType *pixels = calloc(pixelCount, 1);
    for (int p = 0; p < pixelCount && p < imageLength; p++) {
        int c = src[p] & 0xFFFFFF;
        int lo = 0;
        int hi = n - 1;
        while (lo < hi) {
            int mid = (lo + hi) / 2;
            if (entries[mid].rgb < c) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        if (n > 0 && entries[lo].rgb == c) {
            pixels[p] = (GifByteType)entries[lo].index;
        }
    }
    (*env)->ReleaseIntArrayElements(env, image, src, JNI_ABORT);

    putImage(pixels, width, height, map, delay, disposal);
    free(pixels);
    GifFreeMapObject(map);
}

/* Reduces the frame to at most colors colours with giflib's median cut. */
static void addQuantizedFrame(JNIEnv *env, jintArray image, int colors, int width, int height,
                              int delay, int disposal)
{
    int pixelCount = width * height;
    int imageLength = (*env)->GetArrayLength(env, image);
    GifByteType *red = calloc(pixelCount, 1);
    GifByteType *green = calloc(pixelCount, 1);
    GifByteType *blue = calloc(pixelCount, 1);
    GifByteType *pixels = calloc(pixelCount, 1);
    jint *src = (*env)->GetIntArrayElements(env, image, NULL);
    for (int p = 0; p < pixelCount && p < imageLength; p++) {
        red[p] = RED(src[p]);
        green[p] = GREEN(src[p]);
        blue[p] = BLUE(src[p]);
    }
    (*env)->ReleaseIntArrayElements(env, image, src, JNI_ABORT);

    int size = tableSize(colors);
    ColorMapObject *map = GifMakeMapObject(size, NULL);
    memset(map->Colors, 0, sizeof(GifColorType) * size);
    int mapSize = colors;
    if (GifQuantizeBuffer(width, height, &mapSize, red, green, blue, pixels, map->Colors) == GIF_OK) {
        putImage(pixels, width, height, map, delay, disposal);
    }
    GifFreeMapObject(map);
    free(red);
    free(green);
    free(blue);
    free(pixels);
}

/* Grey levels from each pixel's brightness, in a 256-level grey table. */
static void addMonochromeFrame(JNIEnv *env, jintArray image, int width, int height, int delay,
                               int disposal)
{
    ColorMapObject *map = GifMakeMapObject(256, NULL);
    for (int i = 0; i < 256; i++) {
        map->Colors[i].Red = map->Colors[i].Green = map->Colors[i].Blue = (GifByteType)i;
    }
    int pixelCount = width * height;
    int imageLength = (*env)->GetArrayLength(env, image);
    GifByteType *pixels = calloc(pixelCount, 1);
    jint *src = (*env)->GetIntArrayElements(env, image, NULL);
    for (int p = 0; p < pixelCount && p < imageLength; p++) {
        int c = src[p];
        pixels[p] = (GifByteType)((299 * RED(c) + 587 * GREEN(c) + 114 * BLUE(c)) / 1000);
    }
    (*env)->ReleaseIntArrayElements(env, image, src, JNI_ABORT);
    putImage(pixels, width, height, map, delay, disposal);
    free(pixels);
    GifFreeMapObject(map);
}

JNIEXPORT jint JNICALL
Java_com_selsalia_web_animatedgifmakerfree_GIFMakeAsyncTask_Init(JNIEnv *env, jobject thiz,
        jstring path, jint sizex, jint sizey, jint palletsize, jint loopnum)
{
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int error = 0;
    sGif = EGifOpenFileName(name, false, &error);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (sGif == NULL) {
        return -1;
    }
    sSizeX = sizex;
    sSizeY = sizey;
    sPaletteSize = palletsize;

    EGifSetGifVersion(sGif, true);
    if (EGifPutScreenDesc(sGif, sizex, sizey, 8, 0, NULL) != GIF_OK) {
        return -1;
    }
    GifByteType loop[3] = {1, (GifByteType)(loopnum & 0xFF), (GifByteType)((loopnum >> 8) & 0xFF)};
    EGifPutExtensionLeader(sGif, APPLICATION_EXT_FUNC_CODE);
    EGifPutExtensionBlock(sGif, 11, "NETSCAPE2.0");
    EGifPutExtensionBlock(sGif, 3, loop);
    EGifPutExtensionTrailer(sGif);
    return 0;
}

JNIEXPORT void JNICALL
Java_com_selsalia_web_animatedgifmakerfree_GIFMakeAsyncTask_AddFrame255(JNIEnv *env, jobject thiz,
        jintArray image, jintArray pallet, jint delay)
{
    addPaletteFrame(env, image, (*env)->GetArrayLength(env, pallet), pallet, sSizeX, sSizeY, delay,
                    DISPOSE_NONE);
}

JNIEXPORT void JNICALL
Java_com_selsalia_web_animatedgifmakerfree_GIFMakeAsyncTask_AddFrame256(JNIEnv *env, jobject thiz,
        jintArray image, jintArray pallet, jint delay)
{
    addPaletteFrame(env, image, (*env)->GetArrayLength(env, pallet), pallet, sSizeX, sSizeY, delay,
                    DISPOSE_NONE);
}

JNIEXPORT void JNICALL
Java_com_selsalia_web_animatedgifmakerfree_GIFMakeAsyncTask_AddFrame254(JNIEnv *env, jobject thiz,
        jintArray image, jint palletSize, jintArray pallet, jint delay)
{
    addPaletteFrame(env, image, palletSize, pallet, sSizeX, sSizeY, delay, DISPOSE_NONE);
}

JNIEXPORT void JNICALL
Java_com_selsalia_web_animatedgifmakerfree_GIFMakeAsyncTask_AddFrame(JNIEnv *env, jobject thiz,
        jintArray image, jint delay)
{
    addQuantizedFrame(env, image, PALETTE_NO_LIMIT, sSizeX, sSizeY, delay, DISPOSE_NONE);
}

JNIEXPORT void JNICALL
Java_com_selsalia_web_animatedgifmakerfree_GIFMakeAsyncTask_AddFrameMonochrome(JNIEnv *env,
        jobject thiz, jintArray image, jint delay)
{
    addMonochromeFrame(env, image, sSizeX, sSizeY, delay, DISPOSE_NONE);
}

JNIEXPORT void JNICALL
Java_com_selsalia_web_animatedgifmakerfree_GIFMakeAsyncTask_AddFrameNot256(JNIEnv *env,
        jobject thiz, jintArray image, jint delay)
{
    addQuantizedFrame(env, image, sPaletteSize, sSizeX, sSizeY, delay, DISPOSE_NONE);
}

JNIEXPORT void JNICALL
Java_com_selsalia_web_animatedgifmakerfree_GIFMakeAsyncTask_AddFrame256Differ(JNIEnv *env,
        jobject thiz, jintArray image, jint palletSize, jintArray pallet, jint sizex, jint sizey,
        jint delay)
{
    addPaletteFrame(env, image, palletSize, pallet, sizex, sizey, delay, DISPOSE_BACKGROUND);
}

JNIEXPORT void JNICALL
Java_com_selsalia_web_animatedgifmakerfree_GIFMakeAsyncTask_AddFrameDiffer(JNIEnv *env,
        jobject thiz, jintArray image, jint sizex, jint sizey, jint delay)
{
    addQuantizedFrame(env, image, PALETTE_NO_LIMIT, sizex, sizey, delay, DISPOSE_BACKGROUND);
}

JNIEXPORT void JNICALL
Java_com_selsalia_web_animatedgifmakerfree_GIFMakeAsyncTask_AddFrameMonochromeDiffer(JNIEnv *env,
        jobject thiz, jintArray image, jint sizex, jint sizey, jint delay)
{
    addMonochromeFrame(env, image, sizex, sizey, delay, DISPOSE_BACKGROUND);
}

JNIEXPORT void JNICALL
Java_com_selsalia_web_animatedgifmakerfree_GIFMakeAsyncTask_AddFrameNot256Differ(JNIEnv *env,
        jobject thiz, jintArray image, jint sizex, jint sizey, jint delay)
{
    addQuantizedFrame(env, image, sPaletteSize, sizex, sizey, delay, DISPOSE_BACKGROUND);
}

JNIEXPORT void JNICALL
Java_com_selsalia_web_animatedgifmakerfree_GIFMakeAsyncTask_Close(JNIEnv *env, jobject thiz)
{
    if (sGif != NULL) {
        int error = 0;
        EGifCloseFile(sGif, &error);
        sGif = NULL;
    }
}
