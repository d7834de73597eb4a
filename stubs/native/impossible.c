/*
 * Stand-in for the game's native level engine and renderer, the library "impossible". It draws
 * nothing. It keeps the progress store and plays a straight course one step per drawFrame: the
 * player runs right, a new press jumps, a spike met on the ground kills. Event flags answered:
 * 0x1 practice begun, 0x2 menu opened, 0x4 level end, 0x8 run begun, 0x10 limit the frame rate,
 * 0x20 double speed, 0x40 frame rate checked, 0x100 fireworks, 0x200 explosion, 0x400 medal.
 */
#include <jni.h>
#include <string.h>

#define JUMP_STEPS 30
#define MAX_FLAGS 64

static const int levelLength[2] = {600, 900};
static const int spikes[2][6] = {{150, 300, 450}, {150, 300, 450, 600, 750}};

/* The store */
static int numbJumps;
static int numbAttempts;
static jboolean medalUnlocked[6];
static int progress[2][2]; /* [level][practice] */

/* The run */
static int screenWidth;
static int screenHeight;
static int level;
static int position;
static int air;
static int starting;
static int flags[MAX_FLAGS];
static int flagCount;
static jboolean checkFrameRate;
static float framesPerSecond;
static jboolean lastTouching, lastJumpHeld, lastLeftHeld, lastRightHeld, lastMenuOpen;

JNIEXPORT void JNICALL Java_com_dravavel_impossiblegame_ImpossibleGame_initLibrary(JNIEnv *env,
        jobject game, jint width, jint height)
{
    screenWidth = width;
    screenHeight = height;
    numbJumps = 0;
    numbAttempts = 0;
    memset(medalUnlocked, 0, sizeof medalUnlocked);
    memset(progress, 0, sizeof progress);
    lastTouching = lastJumpHeld = lastLeftHeld = lastRightHeld = lastMenuOpen = JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_dravavel_impossiblegame_ImpossibleGame_initGame(JNIEnv *env,
        jobject game, jint levelIndex, jboolean useVertexArrays, jboolean check, jfloat fps,
        jint gameTexture, jint gameTexture4444)
{
    level = levelIndex;
    position = 0;
    air = 0;
    starting = 1;
    flagCount = 0;
    numbAttempts++;
    checkFrameRate = check;
    framesPerSecond = fps;
}

static int isSpike(int at)
{
    for (int i = 0; i < 6 && spikes[level][i] != 0; i++)
    {
        if (spikes[level][i] == at)
        {
            return 1;
        }
    }
    return 0;
}

static int unlock(int medal)
{
    if (medalUnlocked[medal])
    {
        return 0;
    }
    medalUnlocked[medal] = JNI_TRUE;
    return 0x400;
}

JNIEXPORT jint JNICALL Java_com_dravavel_impossiblegame_ImpossibleGame_drawFrame(JNIEnv *env,
        jobject game, jboolean touching, jint touchX, jint touchY, jboolean jumpHeld,
        jint touchState, jint touchEvent, jboolean leftHeld, jboolean rightHeld,
        jboolean gamePaused, jboolean practiceActive, jboolean menuOpen, jint quality,
        jboolean practiceMode)
{
    int event = 0;
    int press = (touching && !lastTouching) || (jumpHeld && !lastJumpHeld);
    int dropFlag = leftHeld && !lastLeftHeld;
    int takeFlag = rightHeld && !lastRightHeld;
    int practice = practiceMode;
    if (menuOpen && !lastMenuOpen)
    {
        event |= 0x2;
    }
    lastTouching = touching;
    lastJumpHeld = jumpHeld;
    lastLeftHeld = leftHeld;
    lastRightHeld = rightHeld;
    lastMenuOpen = menuOpen;
    if (gamePaused || menuOpen)
    {
        return event;
    }

    if (practiceActive && !practice)
    {
        practice = 1;
        flagCount = 0;
        event |= 0x1;
    }
    if (starting)
    {
        starting = 0;
        event |= 0x8;
        if (checkFrameRate)
        {
            checkFrameRate = JNI_FALSE;
            event |= 0x40;
            if (framesPerSecond > 60)
            {
                event |= 0x10;
            }
            if (framesPerSecond < 30)
            {
                event |= 0x20;
            }
        }
    }
    if (practice && dropFlag && flagCount < MAX_FLAGS)
    {
        flags[flagCount++] = position;
    }
    if (practice && takeFlag && flagCount > 0)
    {
        flagCount--;
    }
    if (press && air == 0)
    {
        air = JUMP_STEPS;
        numbJumps++;
    }

    position++;
    if (air > 0)
    {
        air--;
    }
    int percent = position * 100 / levelLength[level];
    if (percent > progress[level][practice])
    {
        progress[level][practice] = percent;
    }
    if (air == 0 && isSpike(position))
    {
        event |= 0x200;
        numbAttempts++;
        if (practice)
        {
            position = flagCount > 0 ? flags[flagCount - 1] : 0;
        }
        else
        {
            position = 0;
            starting = 1;
        }
    }
    else if (position >= levelLength[level])
    {
        event |= 0x4 | 0x100 | unlock(practice ? 3 * level : 3 * level + 2);
    }
    else if (!practice && percent >= 50)
    {
        event |= unlock(3 * level + 1);
    }
    return event;
}

JNIEXPORT jint JNICALL Java_com_dravavel_impossiblegame_ImpossibleGame_getNumbJumps(JNIEnv *env,
        jobject game)
{
    return numbJumps;
}

JNIEXPORT void JNICALL Java_com_dravavel_impossiblegame_ImpossibleGame_setNumbJumps(JNIEnv *env,
        jobject game, jint value)
{
    numbJumps = value;
}

JNIEXPORT jint JNICALL Java_com_dravavel_impossiblegame_ImpossibleGame_getNumbAttempts(
        JNIEnv *env, jobject game)
{
    return numbAttempts;
}

JNIEXPORT void JNICALL Java_com_dravavel_impossiblegame_ImpossibleGame_setNumbAttempts(
        JNIEnv *env, jobject game, jint value)
{
    numbAttempts = value;
}

JNIEXPORT jboolean JNICALL Java_com_dravavel_impossiblegame_ImpossibleGame_getMedalUnlocked(
        JNIEnv *env, jobject game, jint medal)
{
    return medalUnlocked[medal];
}

JNIEXPORT void JNICALL Java_com_dravavel_impossiblegame_ImpossibleGame_setMedalUnlocked(
        JNIEnv *env, jobject game, jint medal, jboolean unlocked)
{
    medalUnlocked[medal] = unlocked;
}

JNIEXPORT jint JNICALL Java_com_dravavel_impossiblegame_ImpossibleGame_getProgress(JNIEnv *env,
        jobject game, jint levelIndex, jboolean practice)
{
    return progress[levelIndex][practice ? 1 : 0];
}

JNIEXPORT void JNICALL Java_com_dravavel_impossiblegame_ImpossibleGame_setProgress(JNIEnv *env,
        jobject game, jint levelIndex, jboolean practice, jint value)
{
    progress[levelIndex][practice ? 1 : 0] = value;
}
