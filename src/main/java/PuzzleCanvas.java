/*
 * Runs a block-matching puzzle game on a 240x320 MIDP canvas, and before that a startup phase that
 * decrypts an embedded byte block into a table of twenty strings and an image. The second
 * constructor decrypts the block and run() paints 64 ms frames until the static clock reaches
 * 2048, each paint decoding one more table entry; then the static started counter rises and
 * startGame hands control to the MIDlet. Many methods first compare a static key field with
 * hashString of one table entry minus clock and return early, or return a fallback, when they
 * differ. In play, run() ticks about every 100 ms for the countdown, sprite and repaint,
 * keyPressed moves screens, menus and the cursor, and settleBlocks, reached through runSettle,
 * slides and drops blocks and clears matches. Scores, stage progress and sound options live in the
 * loliscore record store, and activation is one boolean record in the pay46 store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Serves both as the startup canvas, built by the (MIDlet, int) constructor, and as the game
 * canvas, built by the MStarMidlet constructor. The static fields started, clock, strings and
 * midletRef are shared by both instances, so whatever the startup instance leaves in them is what
 * the game instance's key checks later read.
 */
public final class PuzzleCanvas extends Canvas
  implements Runnable
{
  private MStarMidlet midlet;
  private Messages messages;
  private Image bgImage;
  private Image starsImage;
  private Image numsImage;
  private Image cursorImage;
  private Image timeBarImage;
  private Image overImage;
  private long frameTick;
  private boolean running;
  /**
   * Selects what paint draws and how keys act: 0 logo, 10 main menu, 20 drawn right after a level
   * start, 30 play, 50 the end-of-trial text, 60 game over, 70 high scores, 90 help, 100 sound
   * options, 110 stage select. Screen 80 has key handling in keyPressed but nothing in paint.
   */
  private int screen;
  private long lastTick;
  private int menuIndex;
  /**
   * Ten rows by ten columns, indexed [row][col]. 0 is empty and 8 marks a cell the selected block
   * may slide to. 7 is drawn but is skipped by selection, matching, the upward gravity pass and
   * the star count in checkStageClear. Any other value v is a block drawn from starsImage at
   * source x (v-1)*20.
   */
  private byte[][] grid;
  private int cursorCol;
  private int cursorRow;
  /**
   * Countdown in run() ticks, refilled to 1800; at roughly 100 ms per tick that is about three
   * minutes, and paint scales the time bar by timeLeft/1800.
   */
  private int timeLeft;
  private int timeBarX;
  private int timeBarY;
  /**
   * Alternates between 0 and 1 every second tick of run(); paint uses it to bob the arrows and
   * bottom images and to pick one of two cursor frames.
   */
  private int blinkPhase;
  /**
   * 1-based stage number; stageUnlocked is always indexed with level-1, and the digits drawn on
   * the play screen come from this value.
   */
  private int level;
  /**
   * prevCol and prevRow hold the block chosen by the last selection: its row carries the slide
   * markers, and settleBlocks slides from prevCol toward cursorCol.
   */
  private int prevCol;
  private int prevRow;
  /**
   * Set for the whole of a settleBlocks cascade; keyPressed drops every key while it is true, so
   * the cursor cannot move under a sliding block.
   */
  private boolean busy;
  private Image topImage;
  private Image menuBarImage;
  private Image menuImage;
  private Image bottomImage;
  private Image menuTopImage;
  private Image top2Image;
  private Image shadowImage;
  private Image arrowImage;
  private Image menu3Image;
  /**
   * Highlighted row 0..3 of the in-game menu, kept in step with menuIndex by the up and down keys:
   * row 0 is index 5, row 1 index 1, row 2 index 2, row 3 index 4.
   */
  private int menuSel;
  /**
   * clearCols and clearRows list the cells of the current match, clearCount how many there are (0
   * when none), and clearAnim the frame of the vanishing animation, -1 when idle and 0..3 while it
   * plays.
   */
  private int[] clearCols;
  private int[] clearRows;
  private int clearCount;
  private int clearAnim;
  private Image loliImage;
  private Image iconImage;
  private Sprite loli;
  private int loliX;
  private int loliY;
  /**
   * Frame index sequences for the 45x45 sprite: frameSeqOne is the walk set by run(), and
   * frameSeqTwo to frameSeqSeven are the reactions chosen by direction values 2 to 7 after a
   * selection.
   */
  private int[] frameSeqOne;
  private int[] frameSeqTwo;
  private int[] frameSeqThree;
  private int[] frameSeqFour;
  private int[] frameSeqFive;
  private int[] frameSeqSix;
  private int[] frameSeqSeven;
  private Random random;
  /**
   * Shared by two users: run() reads 0 as walking left and 1 as walking right, while keyPressed
   * stores 2..7 to pick a reaction sequence, which also stops the walk until run() chooses again.
   */
  private int direction;
  private Image eyeImage;
  private int eyeFrame;
  /**
   * menuOpen shows the in-game menu and pauseOpen the dialog that trades a life for a restart;
   * paused stops the countdown and sprite in run() while either is showing.
   */
  private boolean menuOpen;
  private boolean pauseOpen;
  private boolean paused;
  /**
   * Spare lives drawn as icons on the play screen; losing one at 0 makes it -1, which raises the
   * activation prompt.
   */
  private int lives;
  /**
   * The five best scores, highest first, in the order saveRecords keeps and the high-score screen
   * draws.
   */
  private int[] scores;
  private int score;
  /**
   * On the sound screen, true while the music row is selected and false while the volume row is;
   * it only steers the left and right keys and does not mute anything itself.
   */
  private boolean soundOn;
  /**
   * Volume step, kept within 1..5 by the keys and 4 by default; setVolume receives step*20, so
   * step 3 plays at level 60.
   */
  private int volumeStep;
  private boolean musicOn;
  private int stageCount;
  /**
   * Progress byte per stage at index level-1: 0 locked, 1 open, 2 cleared, and 3 written when a
   * stage below 2 is quit or lost.
   */
  private byte[] stageUnlocked;
  /**
   * stagePage is the highlighted row 0..2 among the three stages shown, and stageOffset the index
   * of the first one shown.
   */
  private int stagePage;
  private int stageOffset;
  private Image passImage;
  private Image passSelImage;
  private Image goBackImage;
  private Image helpImage;
  private int eyeX;
  private int eyeY;
  private Image switchImage;
  private Image pointImage;
  private Image soundOptionImage;
  private Image soundPowerImage;
  private Image resetImage;
  /**
   * Activation overlay: 0 none, 1 prompt, 2 waiting, 3 success, 4 cancelled, 5 failure with
   * message lines, 6 the result of an error code; paint draws overlays for 1 to 5 and keyPressed
   * moves 6 on to 5 or back to 0.
   */
  private byte state;
  private String[] stateMessages;
  private int logoTimer;
  private Image logoImage;
  private Player player;
  private VolumeControl volumeControl;
  /**
   * Last level handed to setVolume, held in a byte; the values used here, at most 100, fit its
   * range.
   */
  private byte volume;
  private boolean musicStarted;
  /**
   * Twenty strings rebuilt by loadStrings as the decimal text of ints from the decrypted block,
   * then each passed through decodeText once by the startup paints; every key check hashes one of
   * them.
   */
  private static String[] strings;
  /**
   * Encrypted block filled by the static initializer; loadStrings replaces it with the decrypted
   * bytes and then sets it to null.
   */
  private static byte[] payload;
  /**
   * How many table entries the startup paints have decoded so far; paint stops decoding at 20.
   */
  private int stringsDecoded = 0;
  /**
   * frameMillis and maxMillis bound the startup loop in run(); clock advances by frameMillis per
   * shown frame and is subtracted in each key check, so its final value takes part in every check.
   */
  private int frameMillis;
  private long maxMillis;
  private static long clock;
  private static MIDlet midletRef;
  private Image splashImage;
  /**
   * Required first byte of the encrypted block; decryptPayload rejects a block that starts with
   * anything else.
   */
  private byte payloadTag = 2;
  /**
   * RC4 state table and its two stream indices, set by cipherInit and advanced by cipherBlock.
   */
  private final byte[] rcSbox = new byte[256];
  private int rcI;
  private int rcJ;
  /**
   * SHA-1 running state: five chaining words, the number of bits already compressed, the count of
   * bytes waiting in digestBlock, and the 80-word schedule used by processBlock.
   */
  private int digestH0;
  private int digestH1;
  private int digestH2;
  private int digestH3;
  private int digestH4;
  private long digestLength;
  private int digestBuffered;
  private byte[] digestBlock;
  private int[] digestWords;
  /**
   * 0 during startup; markReady raises it, after which paint, run, currentMillis, openResource and
   * currentDisplayable take their normal paths.
   */
  private static int started = 0;
  /**
   * Constants compared by the guarded methods with hashString(strings[n]) - clock for their own n;
   * on a difference the method returns at once or returns its fallback value.
   */
  private static int key0 = -267488345;
  private static long key1 = 85253514L;
  private static int key2 = 1333439271;
  private static long key3 = 3172254L;
  private static int key4 = 1333439271;
  private static long key5 = -1091138352L;
  private static int key6 = 2010853918;
  private static long key7 = 1187835275L;
  private static int key8 = -948971715;
  private static long key9 = 91218254L;
  private static int key10 = -808947839;
  private static long key11 = -1610222336L;
  private static int key12 = 1779230842;
  private static long key13 = 2010853918L;
  private static int key14 = -1571181280;
  private static long key15 = 1779230842L;
  private static int key16 = -1757983097;
  private static long key17 = 859762878L;
  private static int key18 = -270746416;
  private static long key19 = -1757983097L;

  /**
   * Allocates the twenty-entry string table and fills the encrypted block one byte at a time;
   * nothing reads these bytes until loadStrings decrypts them.
   */
  static
  {
    strings = new String[20];
    payload = new byte[942];
    started = 0;
    payload[0] = 2;
    payload[1] = -19;
    payload[2] = 89;
    payload[3] = -3;
    payload[4] = 71;
    payload[5] = -120;
    payload[6] = -125;
    payload[7] = -70;
    payload[8] = 90;
    payload[9] = 89;
    payload[10] = -5;
    payload[11] = -45;
    payload[12] = -111;
    payload[13] = 28;
    payload[14] = 22;
    payload[15] = 20;
    payload[16] = 68;
    payload[17] = 70;
    payload[18] = 2;
    payload[19] = 28;
    payload[20] = 67;
    payload[21] = -96;
    payload[22] = 40;
    payload[23] = -72;
    payload[24] = -120;
    payload[25] = 99;
    payload[26] = 0;
    payload[27] = 50;
    payload[28] = 115;
    payload[29] = 8;
    payload[30] = 0;
    payload[31] = 16;
    payload[32] = -61;
    payload[33] = -29;
    payload[34] = 82;
    payload[35] = 120;
    payload[36] = -50;
    payload[37] = -113;
    payload[38] = -116;
    payload[39] = -60;
    payload[40] = 21;
    payload[41] = -5;
    payload[42] = 6;
    payload[43] = 55;
    payload[44] = -98;
    payload[45] = 70;
    payload[46] = -78;
    payload[47] = -14;
    payload[48] = 34;
    payload[49] = -8;
    payload[50] = 12;
    payload[51] = 33;
    payload[52] = -120;
    payload[53] = -8;
    payload[54] = 115;
    payload[55] = 92;
    payload[56] = 72;
    payload[57] = -75;
    payload[58] = -116;
    payload[59] = 30;
    payload[60] = 111;
    payload[61] = -107;
    payload[62] = 12;
    payload[63] = -75;
    payload[64] = -114;
    payload[65] = 50;
    payload[66] = -94;
    payload[67] = -65;
    payload[68] = -51;
    payload[69] = 112;
    payload[70] = 107;
    payload[71] = -1;
    payload[72] = -25;
    payload[73] = -126;
    payload[74] = -118;
    payload[75] = -100;
    payload[76] = 96;
    payload[77] = 32;
    payload[78] = 35;
    payload[79] = -109;
    payload[80] = -11;
    payload[81] = -45;
    payload[82] = 68;
    payload[83] = 86;
    payload[84] = 70;
    payload[85] = -91;
    payload[86] = 111;
    payload[87] = -23;
    payload[88] = -52;
    payload[89] = -98;
    payload[90] = -32;
    payload[91] = -89;
    payload[92] = 71;
    payload[93] = -65;
    payload[94] = 119;
    payload[95] = 8;
    payload[96] = 0;
    payload[97] = -70;
    payload[98] = 6;
    payload[99] = 58;
    payload[100] = 29;
    payload[101] = 5;
    payload[102] = 12;
    payload[103] = -117;
    payload[104] = 88;
    payload[105] = 56;
    payload[106] = 72;
    payload[107] = 101;
    payload[108] = -53;
    payload[109] = 82;
    payload[110] = -112;
    payload[111] = -106;
    payload[112] = -79;
    payload[113] = 17;
    payload[114] = 116;
    payload[115] = -61;
    payload[116] = -109;
    payload[117] = 11;
    payload[118] = -68;
    payload[119] = -98;
    payload[120] = -27;
    payload[121] = 13;
    payload[122] = 77;
    payload[123] = -23;
    payload[124] = -104;
    payload[125] = 124;
    payload[126] = -126;
    payload[127] = -106;
    payload[128] = 32;
    payload[129] = -126;
    payload[130] = 39;
    payload[131] = 33;
    payload[132] = -3;
    payload[133] = -106;
    payload[134] = -128;
    payload[135] = -73;
    payload[136] = 103;
    payload[137] = 102;
    payload[138] = 36;
    payload[139] = 96;
    payload[140] = 100;
    payload[141] = -66;
    payload[142] = -113;
    payload[143] = 77;
    payload[144] = -114;
    payload[145] = 72;
    payload[146] = 107;
    payload[147] = 124;
    payload[148] = 9;
    payload[149] = 41;
    payload[150] = 68;
    payload[151] = 16;
    payload[152] = 116;
    payload[153] = 46;
    payload[154] = -106;
    payload[155] = 105;
    payload[156] = -2;
    payload[157] = -27;
    payload[158] = 106;
    payload[159] = 91;
    payload[160] = -73;
    payload[161] = -90;
    payload[162] = 94;
    payload[163] = -73;
    payload[164] = -118;
    payload[165] = 56;
    payload[166] = -62;
    payload[167] = 33;
    payload[168] = -13;
    payload[169] = -93;
    payload[170] = -49;
    payload[171] = 113;
    payload[172] = -52;
    payload[173] = 121;
    payload[174] = -84;
    payload[175] = 74;
    payload[176] = -34;
    payload[177] = 105;
    payload[178] = -61;
    payload[179] = 125;
    payload[180] = 50;
    payload[181] = -53;
    payload[182] = 50;
    payload[183] = -87;
    payload[184] = -108;
    payload[185] = 91;
    payload[186] = 65;
    payload[187] = -112;
    payload[188] = -106;
    payload[189] = 53;
    payload[190] = -16;
    payload[191] = 26;
    payload[192] = -95;
    payload[193] = 31;
    payload[194] = -20;
    payload[195] = 67;
    payload[196] = -35;
    payload[197] = -79;
    payload[198] = -6;
    payload[199] = -62;
    payload[200] = 65;
    payload[201] = 15;
    payload[202] = -74;
    payload[203] = 118;
    payload[204] = -66;
    payload[205] = -49;
    payload[206] = -33;
    payload[207] = 102;
    payload[208] = -9;
    payload[209] = -48;
    payload[210] = -8;
    payload[211] = -125;
    payload[212] = 119;
    payload[213] = -40;
    payload[214] = -44;
    payload[215] = 77;
    payload[216] = 125;
    payload[217] = 118;
    payload[218] = 59;
    payload[219] = -92;
    payload[220] = -40;
    payload[221] = -31;
    payload[222] = 69;
    payload[223] = 65;
    payload[224] = 56;
    payload[225] = 121;
    payload[226] = 19;
    payload[227] = 80;
    payload[228] = 52;
    payload[229] = 60;
    payload[230] = 17;
    payload[231] = -9;
    payload[232] = 80;
    payload[233] = 89;
    payload[234] = -105;
    payload[235] = -108;
    payload[236] = 124;
    payload[237] = -29;
    payload[238] = -105;
    payload[239] = 0;
    payload[240] = 105;
    payload[241] = 16;
    payload[242] = 26;
    payload[243] = -3;
    payload[244] = 2;
    payload[245] = 39;
    payload[246] = 62;
    payload[247] = 56;
    payload[248] = 35;
    payload[249] = 99;
    payload[250] = 25;
    payload[251] = 118;
    payload[252] = 10;
    payload[253] = 72;
    payload[254] = 104;
    payload[255] = 53;
    payload[256] = -109;
    payload[257] = 60;
    payload[258] = -121;
    payload[259] = 2;
    payload[260] = -13;
    payload[261] = -58;
    payload[262] = 122;
    payload[263] = -115;
    payload[264] = -109;
    payload[265] = -15;
    payload[266] = -127;
    payload[267] = 76;
    payload[268] = 97;
    payload[269] = 0;
    payload[270] = -39;
    payload[271] = -106;
    payload[272] = 73;
    payload[273] = -29;
    payload[274] = 51;
    payload[275] = -32;
    payload[276] = 126;
    payload[277] = 52;
    payload[278] = -11;
    payload[279] = 81;
    payload[280] = 51;
    payload[281] = 93;
    payload[282] = 41;
    payload[283] = 26;
    payload[284] = -102;
    payload[285] = 68;
    payload[286] = -72;
    payload[287] = -53;
    payload[288] = 118;
    payload[289] = 84;
    payload[290] = 123;
    payload[291] = 21;
    payload[292] = -86;
    payload[293] = 108;
    payload[294] = 111;
    payload[295] = 91;
    payload[296] = 98;
    payload[297] = -13;
    payload[298] = -13;
    payload[299] = -73;
    payload[300] = 126;
    payload[301] = 42;
    payload[302] = -43;
    payload[303] = 113;
    payload[304] = -83;
    payload[305] = 93;
    payload[306] = 85;
    payload[307] = 94;
    payload[308] = -127;
    payload[309] = 124;
    payload[310] = 89;
    payload[311] = -22;
    payload[312] = 111;
    payload[313] = -71;
    payload[314] = -127;
    payload[315] = 88;
    payload[316] = -71;
    payload[317] = 73;
    payload[318] = 102;
    payload[319] = -3;
    payload[320] = -26;
    payload[321] = 58;
    payload[322] = 64;
    payload[323] = 71;
    payload[324] = 27;
    payload[325] = -91;
    payload[326] = 125;
    payload[327] = -44;
    payload[328] = -22;
    payload[329] = -75;
    payload[330] = -89;
    payload[331] = 124;
    payload[332] = -35;
    payload[333] = -69;
    payload[334] = 94;
    payload[335] = -17;
    payload[336] = -79;
    payload[337] = -38;
    payload[338] = 65;
    payload[339] = -42;
    payload[340] = 84;
    payload[341] = -37;
    payload[342] = -70;
    payload[343] = 1;
    payload[344] = -70;
    payload[345] = 116;
    payload[346] = -49;
    payload[347] = -75;
    payload[348] = 81;
    payload[349] = 3;
    payload[350] = 9;
    payload[351] = 73;
    payload[352] = -42;
    payload[353] = 99;
    payload[354] = 42;
    payload[355] = -33;
    payload[356] = -101;
    payload[357] = -82;
    payload[358] = -42;
    payload[359] = -104;
    payload[360] = 44;
    payload[361] = 42;
    payload[362] = 100;
    payload[363] = 66;
    payload[364] = -78;
    payload[365] = -127;
    payload[366] = -4;
    payload[367] = 40;
    payload[368] = 9;
    payload[369] = -15;
    payload[370] = -18;
    payload[371] = -117;
    payload[372] = -124;
    payload[373] = 120;
    payload[374] = -65;
    payload[375] = 9;
    payload[376] = -91;
    payload[377] = 70;
    payload[378] = 110;
    payload[379] = 56;
    payload[380] = -10;
    payload[381] = 25;
    payload[382] = 107;
    payload[383] = -109;
    payload[384] = 90;
    payload[385] = 114;
    payload[386] = -23;
    payload[387] = 97;
    payload[388] = 99;
    payload[389] = 39;
    payload[390] = 47;
    payload[391] = -119;
    payload[392] = 18;
    payload[393] = 36;
    payload[394] = 112;
    payload[395] = -94;
    payload[396] = -112;
    payload[397] = -34;
    payload[398] = 5;
    payload[399] = -3;
    payload[400] = -116;
    payload[401] = 4;
    payload[402] = 35;
    payload[403] = -111;
    payload[404] = -68;
    payload[405] = -69;
    payload[406] = -51;
    payload[407] = 70;
    payload[408] = -73;
    payload[409] = 36;
    payload[410] = -38;
    payload[411] = 23;
    payload[412] = -92;
    payload[413] = -28;
    payload[414] = 50;
    payload[415] = -31;
    payload[416] = -12;
    payload[417] = 46;
    payload[418] = 73;
    payload[419] = -8;
    payload[420] = 85;
    payload[421] = -95;
    payload[422] = 86;
    payload[423] = -111;
    payload[424] = 4;
    payload[425] = 40;
    payload[426] = -102;
    payload[427] = 44;
    payload[428] = 81;
    payload[429] = -35;
    payload[430] = -12;
    payload[431] = 72;
    payload[432] = -27;
    payload[433] = -15;
    payload[434] = 80;
    payload[435] = -83;
    payload[436] = -5;
    payload[437] = -12;
    payload[438] = -102;
    payload[439] = -53;
    payload[440] = -49;
    payload[441] = -53;
    payload[442] = 127;
    payload[443] = -34;
    payload[444] = 109;
    payload[445] = 65;
    payload[446] = 15;
    payload[447] = -29;
    payload[448] = 2;
    payload[449] = 112;
    payload[450] = -73;
    payload[451] = 64;
    payload[452] = -104;
    payload[453] = -39;
    payload[454] = 9;
    payload[455] = -82;
    payload[456] = 37;
    payload[457] = 108;
    payload[458] = -72;
    payload[459] = -84;
    payload[460] = -15;
    payload[461] = -42;
    payload[462] = 107;
    payload[463] = -10;
    payload[464] = 22;
    payload[465] = -33;
    payload[466] = 77;
    payload[467] = 84;
    payload[468] = 39;
    payload[469] = 90;
    payload[470] = -73;
    payload[471] = 29;
    payload[472] = 113;
    payload[473] = 76;
    payload[474] = -50;
    payload[475] = 127;
    payload[476] = -115;
    payload[477] = 56;
    payload[478] = 127;
    payload[479] = -66;
    payload[480] = -70;
    payload[481] = -96;
    payload[482] = 84;
    payload[483] = -40;
    payload[484] = 40;
    payload[485] = -67;
    payload[486] = -78;
    payload[487] = 97;
    payload[488] = -70;
    payload[489] = 106;
    payload[490] = -44;
    payload[491] = 26;
    payload[492] = -4;
    payload[493] = -114;
    payload[494] = -64;
    payload[495] = -97;
    payload[496] = -64;
    payload[497] = 52;
    payload[498] = 110;
    payload[499] = 16;
    payload[500] = 5;
    payload[501] = -55;
    payload[502] = -15;
    payload[503] = -5;
    payload[504] = -68;
    payload[505] = 31;
    payload[506] = 105;
    payload[507] = 96;
    payload[508] = -73;
    payload[509] = 96;
    payload[510] = -27;
    payload[511] = -57;
    payload[512] = -37;
    payload[513] = -47;
    payload[514] = -50;
    payload[515] = -45;
    payload[516] = -12;
    payload[517] = -95;
    payload[518] = -96;
    payload[519] = 116;
    payload[520] = -33;
    payload[521] = 19;
    payload[522] = 50;
    payload[523] = -76;
    payload[524] = -101;
    payload[525] = -109;
    payload[526] = 122;
    payload[527] = -67;
    payload[528] = 97;
    payload[529] = -60;
    payload[530] = 54;
    payload[531] = -23;
    payload[532] = 62;
    payload[533] = 16;
    payload[534] = 8;
    payload[535] = 66;
    payload[536] = -65;
    payload[537] = 59;
    payload[538] = 30;
    payload[539] = 78;
    payload[540] = -93;
    payload[541] = 22;
    payload[542] = 15;
    payload[543] = 67;
    payload[544] = 9;
    payload[545] = -100;
    payload[546] = 121;
    payload[547] = -44;
    payload[548] = 83;
    payload[549] = -122;
    payload[550] = 101;
    payload[551] = 114;
    payload[552] = 16;
    payload[553] = 80;
    payload[554] = 9;
    payload[555] = -87;
    payload[556] = -88;
    payload[557] = -29;
    payload[558] = -13;
    payload[559] = 26;
    payload[560] = 50;
    payload[561] = 54;
    payload[562] = 93;
    payload[563] = 123;
    payload[564] = -97;
    payload[565] = 22;
    payload[566] = 60;
    payload[567] = 49;
    payload[568] = 102;
    payload[569] = -4;
    payload[570] = -123;
    payload[571] = -114;
    payload[572] = -58;
    payload[573] = -87;
    payload[574] = 103;
    payload[575] = -15;
    payload[576] = 108;
    payload[577] = -31;
    payload[578] = 58;
    payload[579] = -121;
    payload[580] = 76;
    payload[581] = 9;
    payload[582] = 25;
    payload[583] = 89;
    payload[584] = -33;
    payload[585] = 78;
    payload[586] = -63;
    payload[587] = 33;
    payload[588] = -25;
    payload[589] = -53;
    payload[590] = 49;
    payload[591] = 44;
    payload[592] = 111;
    payload[593] = -78;
    payload[594] = -28;
    payload[595] = 95;
    payload[596] = 90;
    payload[597] = -31;
    payload[598] = 38;
    payload[599] = -57;
    payload[600] = 109;
    payload[601] = 61;
    payload[602] = 6;
    payload[603] = 95;
    payload[604] = -34;
    payload[605] = 3;
    payload[606] = 127;
    payload[607] = 109;
    payload[608] = -116;
    payload[609] = -10;
    payload[610] = -51;
    payload[611] = -81;
    payload[612] = -65;
    payload[613] = 85;
    payload[614] = 65;
    payload[615] = -28;
    payload[616] = -26;
    payload[617] = 117;
    payload[618] = -120;
    payload[619] = 78;
    payload[620] = -97;
    payload[621] = 116;
    payload[622] = -91;
    payload[623] = -27;
    payload[624] = -31;
    payload[625] = 81;
    payload[626] = -67;
    payload[627] = -22;
    payload[628] = 16;
    payload[629] = -46;
    payload[630] = 99;
    payload[631] = 25;
    payload[632] = 84;
    payload[633] = -44;
    payload[634] = -30;
    payload[635] = -72;
    payload[636] = 123;
    payload[637] = 74;
    payload[638] = 95;
    payload[639] = -82;
    payload[640] = 45;
    payload[641] = 120;
    payload[642] = 95;
    payload[643] = -51;
    payload[644] = 21;
    payload[645] = -54;
    payload[646] = -120;
    payload[647] = -46;
    payload[648] = 66;
    payload[649] = -42;
    payload[650] = 117;
    payload[651] = 69;
    payload[652] = -48;
    payload[653] = 68;
    payload[654] = -99;
    payload[655] = 45;
    payload[656] = 65;
    payload[657] = 35;
    payload[658] = -34;
    payload[659] = -98;
    payload[660] = -19;
    payload[661] = 24;
    payload[662] = -90;
    payload[663] = 33;
    payload[664] = -110;
    payload[665] = 83;
    payload[666] = 35;
    payload[667] = 9;
    payload[668] = -27;
    payload[669] = 68;
    payload[670] = 6;
    payload[671] = 9;
    payload[672] = -39;
    payload[673] = -64;
    payload[674] = -45;
    payload[675] = -26;
    payload[676] = 123;
    payload[677] = 26;
    payload[678] = -121;
    payload[679] = -120;
    payload[680] = 65;
    payload[681] = 119;
    payload[682] = 8;
    payload[683] = 124;
    payload[684] = -48;
    payload[685] = -46;
    payload[686] = -66;
    payload[687] = 111;
    payload[688] = -25;
    payload[689] = -47;
    payload[690] = 94;
    payload[691] = -25;
    payload[692] = -48;
    payload[693] = 122;
    payload[694] = 100;
    payload[695] = -96;
    payload[696] = 58;
    payload[697] = -119;
    payload[698] = -107;
    payload[699] = -26;
    payload[700] = -57;
    payload[701] = -52;
    payload[702] = 93;
    payload[703] = -21;
    payload[704] = 48;
    payload[705] = -60;
    payload[706] = 24;
    payload[707] = 38;
    payload[708] = 89;
    payload[709] = 28;
    payload[710] = 24;
    payload[711] = -29;
    payload[712] = 26;
    payload[713] = -24;
    payload[714] = 119;
    payload[715] = -79;
    payload[716] = 74;
    payload[717] = -63;
    payload[718] = 49;
    payload[719] = 11;
    payload[720] = 25;
    payload[721] = -52;
    payload[722] = 23;
    payload[723] = -22;
    payload[724] = -86;
    payload[725] = 124;
    payload[726] = -62;
    payload[727] = -63;
    payload[728] = -103;
    payload[729] = 106;
    payload[730] = 106;
    payload[731] = -118;
    payload[732] = 7;
    payload[733] = 43;
    payload[734] = 83;
    payload[735] = -65;
    payload[736] = -37;
    payload[737] = -110;
    payload[738] = 69;
    payload[739] = 9;
    payload[740] = -127;
    payload[741] = 57;
    payload[742] = 76;
    payload[743] = 55;
    payload[744] = -30;
    payload[745] = 108;
    payload[746] = 20;
    payload[747] = 71;
    payload[748] = -110;
    payload[749] = 109;
    payload[750] = 33;
    payload[751] = -19;
    payload[752] = 66;
    payload[753] = -118;
    payload[754] = -63;
    payload[755] = -120;
    payload[756] = 59;
    payload[757] = 27;
    payload[758] = -122;
    payload[759] = -96;
    payload[760] = 17;
    payload[761] = 43;
    payload[762] = 37;
    payload[763] = -90;
    payload[764] = -36;
    payload[765] = 53;
    payload[766] = -9;
    payload[767] = 14;
    payload[768] = 59;
    payload[769] = 83;
    payload[770] = -90;
    payload[771] = -112;
    payload[772] = -66;
    payload[773] = -27;
    payload[774] = -65;
    payload[775] = 124;
    payload[776] = -9;
    payload[777] = -107;
    payload[778] = -124;
    payload[779] = -8;
    payload[780] = -115;
    payload[781] = -100;
    payload[782] = -93;
    payload[783] = 5;
    payload[784] = -93;
    payload[785] = -124;
    payload[786] = 123;
    payload[787] = 104;
    payload[788] = 72;
    payload[789] = 25;
    payload[790] = 15;
    payload[791] = 36;
    payload[792] = 67;
    payload[793] = -90;
    payload[794] = -82;
    payload[795] = -65;
    payload[796] = 2;
    payload[797] = -69;
    payload[798] = 125;
    payload[799] = 23;
    payload[800] = -60;
    payload[801] = 73;
    payload[802] = -60;
    payload[803] = -75;
    payload[804] = 47;
    payload[805] = 50;
    payload[806] = 4;
    payload[807] = 27;
    payload[808] = 50;
    payload[809] = -121;
    payload[810] = 55;
    payload[811] = 104;
    payload[812] = 20;
    payload[813] = 50;
    payload[814] = 17;
    payload[815] = 60;
    payload[816] = -31;
    payload[817] = 77;
    payload[818] = -38;
    payload[819] = 54;
    payload[820] = -18;
    payload[821] = 20;
    payload[822] = 39;
    payload[823] = -125;
    payload[824] = 111;
    payload[825] = -36;
    payload[826] = -85;
    payload[827] = 62;
    payload[828] = -31;
    payload[829] = -118;
    payload[830] = 45;
    payload[831] = -44;
    payload[832] = -41;
    payload[833] = -2;
    payload[834] = 90;
    payload[835] = -123;
    payload[836] = -74;
    payload[837] = -71;
    payload[838] = -83;
    payload[839] = -48;
    payload[840] = 86;
    payload[841] = 59;
    payload[842] = 42;
    payload[843] = 98;
    payload[844] = -70;
    payload[845] = 28;
    payload[846] = -48;
    payload[847] = -18;
    payload[848] = 103;
    payload[849] = -116;
    payload[850] = -47;
    payload[851] = 30;
    payload[852] = 76;
    payload[853] = -125;
    payload[854] = 52;
    payload[855] = 28;
    payload[856] = 119;
    payload[857] = -25;
    payload[858] = -73;
    payload[859] = 69;
    payload[860] = 105;
    payload[861] = 28;
    payload[862] = 42;
    payload[863] = 33;
    payload[864] = -22;
    payload[865] = -51;
    payload[866] = -98;
    payload[867] = 94;
    payload[868] = -27;
    payload[869] = -81;
    payload[870] = -92;
    payload[871] = -120;
    payload[872] = -103;
    payload[873] = 99;
    payload[874] = -61;
    payload[875] = -51;
    payload[876] = 16;
    payload[877] = 64;
    payload[878] = -12;
    payload[879] = 117;
    payload[880] = -27;
    payload[881] = -59;
    payload[882] = 71;
    payload[883] = -128;
    payload[884] = 50;
    payload[885] = 32;
    payload[886] = 91;
    payload[887] = 114;
    payload[888] = -117;
    payload[889] = -1;
    payload[890] = -56;
    payload[891] = 36;
    payload[892] = -63;
    payload[893] = -30;
    payload[894] = -19;
    payload[895] = -7;
    payload[896] = -69;
    payload[897] = -111;
    payload[898] = 2;
    payload[899] = -90;
    payload[900] = 100;
    payload[901] = 100;
    payload[902] = 51;
    payload[903] = -120;
    payload[904] = 110;
    payload[905] = -120;
    payload[906] = -55;
    payload[907] = 39;
    payload[908] = -71;
    payload[909] = -103;
    payload[910] = -112;
    payload[911] = -19;
    payload[912] = -110;
    payload[913] = 118;
    payload[914] = 31;
    payload[915] = -11;
    payload[916] = 8;
    payload[917] = -92;
    payload[918] = 8;
    payload[919] = -119;
    payload[920] = 59;
    payload[921] = 23;
    payload[922] = -123;
    payload[923] = 106;
    payload[924] = 43;
    payload[925] = 49;
    payload[926] = 91;
    payload[927] = -10;
    payload[928] = 2;
    payload[929] = 108;
    payload[930] = 51;
    payload[931] = -127;
    payload[932] = -30;
    payload[933] = 9;
    payload[934] = -40;
    payload[935] = 40;
    payload[936] = -49;
    payload[937] = 41;
    payload[938] = -120;
    payload[939] = -82;
    payload[940] = -32;
    payload[941] = 74;
  }

  /**
   * Runs one activation round: it shows the waiting overlay, gets a result code from Messages,
   * using the keyed lookup when activation is already stored and the plain one otherwise, and maps
   * it to an overlay. Codes -1 and 2 show Messages.texts and 1 means cancelled. Code 0 means
   * success: a first activation is stored and stage 1 begins at once, while an already stored
   * activation only refills lives to 3. The final repaint shows the new overlay immediately.
   */
  final void updateActivation()
  {
    // When the key check fails nothing changes, not even the waiting overlay.
    if (key9 != PuzzleCanvas.hashString(strings[9]) - clock)
      return;
    // Set before the lookup so that any paint during it shows the waiting text.
    this.state = 2;
    byte result;
    // The branch taken here is the same activation test the prompt text in paint uses.
    if (!isActivated()){
      result = this.messages.lookupPlain((byte)12);} else{
      result = this.messages.lookupKeyed((byte)12);}
    switch(result) {
      case -1:
        {
          this.state = 6;
          this.stateMessages = Messages.texts;
          break;
        }
      case 0:
        {
          this.state = 3;
          if (!isActivated())
          {
            try
            {
              // Stores activation as one boolean true record; isActivated reads record 1, so on an
              // empty store this becomes the record it finds. Store and stream errors are only
              // printed, and the game below starts regardless.
              RecordStore localRecordStore = RecordStore.openRecordStore("pay46", true);
              ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
              DataOutputStream localDataOutputStream;
              (localDataOutputStream = new DataOutputStream(localByteArrayOutputStream)).writeBoolean(true);
              byte[] recordBytes = localByteArrayOutputStream.toByteArray();
              localRecordStore.addRecord(recordBytes, 0, recordBytes.length);
              localByteArrayOutputStream.reset();
              localDataOutputStream.close();
              localByteArrayOutputStream.close();
              localRecordStore.closeRecordStore();
            }
            catch (RecordStoreFullException localRecordStoreFullException)
            {
              localRecordStoreFullException.printStackTrace();
            }
            catch (RecordStoreNotFoundException localRecordStoreNotFoundException)
            {
              localRecordStoreNotFoundException.printStackTrace();
            }
            catch (RecordStoreException localRecordStoreException)
            {
              localRecordStoreException.printStackTrace();
            }
            catch (IOException localIOException)
            {
              localIOException.printStackTrace();
            }
            // First-time success enters stage 1 directly with the same setup as choosing Start
            // when already activated: screen 20, game music, a new level thread, the cursor at
            // (4,4), three lives and score 0.
            this.screen = 20;
            this.level = 1;
            stopMusic();
            playMusic("/bg.mid");
            startMusic();
            startLevelThread();
            this.cursorCol = 4;
            this.cursorRow = 4;
            this.lives = 3;
            this.score = 0;
            break;
          }
          // Success after activation was already stored just refills the lives; the success
          // overlay then waits for the right soft key.
          this.lives = 3;
          break;
        }
      case 1:
        {
          this.state = 4;
          break;
        }
      case 2:
        {
          this.state = 5;
          this.stateMessages = Messages.texts;
          break;
        }
      default:
        break;
    }
    repaint();
  }

  /**
   * Builds the game canvas: it sets defaults, loads the images, reads stored scores, progress and
   * options, starts the menu music and starts the tick thread. The images share one try block, so
   * a failed load leaves that image and every later one null. The main menu (screen 10) is the
   * first screen shown.
   */
  public PuzzleCanvas(MStarMidlet midlet)
  {
    this.messages = new Messages();
    this.running = true;
    this.clearAnim = -1;
    this.scores = new int[5];
    this.volumeStep = 4;
    this.stageCount = 21;
    this.stagePage = 0;
    this.stageOffset = 0;
    this.state = 0;
    this.logoTimer = 0;
    this.volume = 100;
    this.midlet = midlet;
    // Full-screen mode lets the fixed 240x320 coordinates used in paint cover the display.
    setFullScreenMode(true);
    try
    {
      this.bgImage = Image.createImage("/gamebg.png");
      this.starsImage = Image.createImage("/starss.png");
      this.bottomImage = Image.createImage("/aaa.png");
      this.numsImage = Image.createImage("/nums.png");
      this.menuTopImage = Image.createImage("/menu1.png");
      this.cursorImage = Image.createImage("/cursor.png");
      this.passImage = Image.createImage("/pass.png");
      this.passSelImage = Image.createImage("/pass1.png");
      this.timeBarImage = Image.createImage("/timecount.png");
      this.loliImage = Image.createImage("/loli.png");
      // The sprite sheet is cut into 45x45 frames; run() keeps the sprite's x at most 195, which
      // is 240 minus 45.
      this.loli = new Sprite(this.loliImage, 45, 45);
      this.topImage = Image.createImage("/top.png");
      this.menuImage = Image.createImage("/menu.png");
      this.menuBarImage = Image.createImage("/menu2.png");
      this.top2Image = Image.createImage("/top2.png");
      this.shadowImage = Image.createImage("/shadow.png");
      this.arrowImage = Image.createImage("/a1.png");
      this.menu3Image = Image.createImage("/menu3.png");
      this.iconImage = Image.createImage("/icon.png");
      this.eyeImage = Image.createImage("/eye.png");
      this.goBackImage = Image.createImage("/goback.png");
      this.resetImage = Image.createImage("/reset.png");
    }
    catch (IOException ex)
    {
      // images that failed to load stay null
    }
    this.screen = 10;
    this.grid = new byte[10][10];
    // Origin of the time bar on the play screen, (81, 257).
    this.timeBarX = 67 + 14;
    this.timeBarY = 235 + 22;
    // One progress byte per stage, 21 in all; loadRecords and saveRecords store only the first 20.
    this.stageUnlocked = new byte[this.stageCount];
    this.frameSeqOne = new int[] { 8, 8, 9, 9 };
    this.frameSeqTwo = new int[] { 0, 1, 2, 1 };
    this.frameSeqThree = new int[] { 3 };
    this.frameSeqFour = new int[] { 4 };
    this.frameSeqFive = new int[] { 5 };
    this.frameSeqSix = new int[] { 6 };
    this.frameSeqSeven = new int[] { 7 };
    this.random = new Random();
    // Must come after stageUnlocked is allocated, since it writes into it, and before the music
    // calls, since it sets musicOn and volumeStep, which startMusic and setVolume read.
    loadRecords();
    playMusic("/menu.mid");
    setVolume(this.volumeStep * 20);
    startMusic();
    // run() only counts timeLeft down on the play screen, so setting it after the thread starts
    // leaves the menus unaffected.
    new Thread(this).start();
    this.timeLeft = 1800;
  }

  /**
   * Starts a LevelStarterThread for this canvas after its key check; callers reset the cursor,
   * lives or timer next to this call themselves.
   */
  private void startLevelThread()
  {
    if (key13 != PuzzleCanvas.hashString(strings[13]) - clock)
      return;
    new LevelStarterThread(this).start();
  }

  /**
   * While started is below 1 it draws only the startup image on black and decodes one more table
   * string per call. Afterwards it draws the screen chosen by screen and then the overlay chosen
   * by state; overlays 1 to 4 cover the whole screen and return. Some screens change counters
   * while drawing: the logo timer, and eyeFrame on the menu and play screens.
   */
  protected final void paint(Graphics g)
  {
    if (started < 1)
    {
      // The startup loop paints about 32 frames (2048 / 64), so all 20 entries get decoded as long
      // as each of those frames is painted.
      if (this.stringsDecoded < 20)
      {
        strings[this.stringsDecoded] = decodeText(strings[this.stringsDecoded]);
        this.stringsDecoded += 1;
      }
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setColor(16777215);
      if (this.splashImage != null)
        g.drawImage(this.splashImage, getWidth() / 2, getHeight() / 2, 3);
      return;
    }
    switch (this.screen)
    {
    case 0:
      // The logo is loaded on first use; if loading fails the draw below gets a null image.
      if (this.logoImage == null)
      {
        try
        {
          this.logoImage = Image.createImage("/logo.png");
        }
        catch (IOException ex)
        {
          System.out.println("加载logo出错");
        }
      }
      g.drawImage(this.logoImage, 60, 130, 0);
      // After 20 paints the logo gives way to the main menu.
      if (this.logoTimer < 20)
      {
        this.logoTimer += 1;
        break;
      }
      this.logoTimer = 0;
      this.screen = 10;
      break;
    case 10:
      g.drawImage(this.topImage, 0, 0, 20);
      g.drawImage(this.menuBarImage, 9, 275, 20);
      // menuImage is a vertical strip of 14-pixel labels and menuIndex picks the row: index 3
      // reads from source y 42.
      g.drawRegion(this.menuImage, 0, this.menuIndex * 14, 84, 14, Sprite.TRANS_NONE, 10, 280, 20);
      // The two arrows above and below the label move in opposite directions as blinkPhase flips,
      // by one pixel each way.
      g.drawRegion(this.arrowImage, 0, 0, 11, 9, Sprite.TRANS_NONE, 46, 264 - this.blinkPhase, 20);
      g.drawRegion(this.arrowImage, 11, 0, 11, 9, Sprite.TRANS_NONE, 46, 300 + this.blinkPhase, 20);
      // eyeFrame rises once per paint and each of the four 19-pixel eye frames is held for two
      // paints: eyeFrame 5 gives 5/2 % 4 = 2, source x 38.
      g.drawRegion(this.eyeImage, this.eyeFrame++ / 2 % 4 * 19, 0, 19, 19, Sprite.TRANS_NONE, 120, 124, 20);
      break;
    case 20:
      g.drawImage(this.menu3Image, 0, 0, 20);
      this.loli.paint(g);
      break;
    case 30:
    {
      g.drawImage(this.bgImage, 0, 0, 20);
      // Cell (row, col) is drawn at (23 + col*20, 16 + row*20), and value v comes from source x
      // (v-1)*20: a 3 at row 2, col 4 is copied from x 40 to (103, 56).
      for (int row = 0; row < this.grid.length; row++)
        for (int col = 0; col < this.grid[row].length; col++)
          if (this.grid[row][col] != 0)
            g.drawRegion(this.starsImage, (this.grid[row][col] - 1) * 20, 0, 20, 20, Sprite.TRANS_NONE, 23 + col * 20, 16 + row * 20, 20);
      g.drawRegion(this.eyeImage, this.eyeFrame++ / 2 % 4 * 19, 0, 19, 19, Sprite.TRANS_NONE, this.eyeX, this.eyeY, 20);
      for (int life = 0; life < this.lives; life++)
        g.drawImage(this.iconImage, 223, 49 + life * 20, 20);
      // The 22-pixel cursor sits one pixel up and left of its 20-pixel cell and switches frame
      // with blinkPhase.
      g.drawRegion(this.cursorImage, 22 * this.blinkPhase, 0, 22, 22, Sprite.TRANS_NONE, 22 + this.cursorCol * 20, 15 + this.cursorRow * 20, 20);
      // The bar width is proportional to time left: 900 of 1800 gives 140*900/1800 = 70 pixels;
      // the product stays small because timeLeft never exceeds 1800.
      g.drawRegion(this.timeBarImage, 0, 0, 140 * this.timeLeft / 1800, 5, Sprite.TRANS_NONE, this.timeBarX, this.timeBarY, 20);
      // The level is drawn as three digits with leading zeros kept: level 7 shows 0, 0, 7.
      int levelHundreds = this.level / 100;
      g.drawRegion(this.numsImage, levelHundreds * 10, 0, 10, 14, Sprite.TRANS_NONE, 165, 278, 0);
      int levelTens = this.level / 10 % 10;
      g.drawRegion(this.numsImage, levelTens * 10, 0, 10, 14, Sprite.TRANS_NONE, 175, 278, 0);
      int levelOnes = this.level % 10;
      g.drawRegion(this.numsImage, levelOnes * 10, 0, 10, 14, Sprite.TRANS_NONE, 185, 278, 0);
      // Score digits drop leading zeros: each digit is drawn when it is nonzero or when the score
      // reaches its place value. Score 305 draws 3, then 0 because 305 >= 100, then 5; score 7
      // draws only the 7.
      int scoreTenThousands;
      if ((scoreTenThousands = this.score / 10000) > 0)
        g.drawRegion(this.numsImage, scoreTenThousands * 10, 0, 10, 14, Sprite.TRANS_NONE, 86, 278, 0);
      int scoreThousands;
      if (((scoreThousands = this.score / 1000 % 10) != 0) || (this.score >= 10000))
        g.drawRegion(this.numsImage, scoreThousands * 10, 0, 10, 14, Sprite.TRANS_NONE, 96, 278, 0);
      int scoreHundreds;
      if (((scoreHundreds = this.score / 100 % 10) != 0) || (this.score >= 1000))
        g.drawRegion(this.numsImage, scoreHundreds * 10, 0, 10, 14, Sprite.TRANS_NONE, 106, 278, 0);
      int scoreTens;
      if (((scoreTens = this.score / 10 % 10) != 0) || (this.score >= 100))
        g.drawRegion(this.numsImage, scoreTens * 10, 0, 10, 14, Sprite.TRANS_NONE, 116, 278, 0);
      int scoreOnes = this.score % 10;
      g.drawRegion(this.numsImage, scoreOnes * 10, 0, 10, 14, Sprite.TRANS_NONE, 126, 278, 0);
      // Each matched cell is clipped to its own 20x20 square and shadowImage is shifted left by
      // clearAnim*20, so clearAnim 2 shows the third frame of the shadow strip in that square.
      if (this.clearCount != 0)
        for (int clearIndex = 0; clearIndex < this.clearCount; clearIndex++)
        {
          int clearX = this.clearCols[clearIndex] * 20 + 23;
          int clearY = this.clearRows[clearIndex] * 20 + 16;
          g.setClip(clearX, clearY, 20, 20);
          g.drawImage(this.shadowImage, clearX - this.clearAnim * 20, clearY, 20);
        }
      this.loli.paint(g);
      // The restart dialog and the in-game menu are drawn one at a time; with neither open,
      // bottomImage is drawn at both bottom corners, bobbing with blinkPhase.
      if (this.pauseOpen)
      {
        g.drawImage(this.resetImage, 75, 112, 20);
        break;
      }
      if (this.menuOpen)
      {
        g.drawImage(this.menu3Image, 0, 0, 20);
        // The highlight moves 20 pixels per menuSel step, and the four labels are rows 5, 1, 2 and
        // 4 of menuImage (source y 70, 14, 28, 56), the same order in which the up and down keys
        // cycle menuIndex.
        g.drawImage(this.menuBarImage, 79, 192 + this.menuSel * 20, 20);
        g.drawRegion(this.menuImage, 0, 70, 84, 14, Sprite.TRANS_NONE, 80, 197, 0);
        g.drawRegion(this.menuImage, 0, 14, 84, 14, Sprite.TRANS_NONE, 80, 217, 0);
        g.drawRegion(this.menuImage, 0, 28, 84, 14, Sprite.TRANS_NONE, 80, 237, 0);
        g.drawRegion(this.menuImage, 0, 56, 84, 14, Sprite.TRANS_NONE, 80, 257, 0);
        break;
      }
      g.drawImage(this.bottomImage, 1, 308 + this.blinkPhase, 20);
      g.drawImage(this.bottomImage, 229, 308 + this.blinkPhase, 20);
      break;
    }
    case 50:
      g.fillRect(0, 0, 240, 320);
      g.setColor(15873110);
      g.drawString("试玩结束", 65, 80, 0);
      g.drawImage(this.goBackImage, 160, 194, 20);
      break;
    case 60:
      g.drawImage(this.overImage, 0, 0, 20);
      g.drawImage(this.goBackImage, 160, 194, 20);
      break;
    case 70:
      g.drawImage(this.top2Image, 0, 0, 0);
      g.drawRegion(this.menuTopImage, 0, this.menuIndex * 14, 84, 14, Sprite.TRANS_NONE, 78, 10, 20);
      // Five ranks 30 pixels apart: the rank number is digit rank+1, followed by the stored score
      // with leading zeros dropped.
      for (int rank = 0; rank < 5; rank++)
      {
        g.drawRegion(this.numsImage, (rank + 1) * 10, 0, 10, 14, Sprite.TRANS_NONE, 40, 40 + rank * 30, 20);
        int tenThousands;
        if ((tenThousands = this.scores[rank] / 10000) > 0)
          g.drawRegion(this.numsImage, tenThousands * 10, 0, 10, 14, Sprite.TRANS_NONE, 145, 40 + rank * 30, 0);
        int thousands;
        if (((thousands = this.scores[rank] / 1000 % 10) != 0) || (this.scores[rank] > 10000))
          g.drawRegion(this.numsImage, thousands * 10, 0, 10, 14, Sprite.TRANS_NONE, 155, 40 + rank * 30, 0);
        int hundreds;
        if (((hundreds = this.scores[rank] / 100 % 10) != 0) || (this.scores[rank] > 1000))
          g.drawRegion(this.numsImage, hundreds * 10, 0, 10, 14, Sprite.TRANS_NONE, 165, 40 + rank * 30, 0);
        int tens;
        if (((tens = this.scores[rank] / 10 % 10) != 0) || (this.scores[rank] > 100))
          g.drawRegion(this.numsImage, tens * 10, 0, 10, 14, Sprite.TRANS_NONE, 175, 40 + rank * 30, 0);
        int ones = this.scores[rank] % 10;
        g.drawRegion(this.numsImage, ones * 10, 0, 10, 14, Sprite.TRANS_NONE, 185, 40 + rank * 30, 0);
      }
      g.drawImage(this.goBackImage, 219, 300, 20);
      break;
    case 90:
      g.drawImage(this.top2Image, 0, 0, 0);
      g.drawRegion(this.menuTopImage, 0, this.menuIndex * 14, 84, 14, Sprite.TRANS_NONE, 78, 10, 20);
      g.drawImage(this.helpImage, 41, 45, 20);
      g.drawImage(this.goBackImage, 219, 300, 20);
      break;
    case 100:
      g.drawImage(this.top2Image, 0, 0, 0);
      // The marker shows the music choice: at x 78 when musicOn, at x 128 when it is off.
      if (this.musicOn)
        g.drawImage(this.pointImage, 78, 76, 20);
      else
        g.drawImage(this.pointImage, 128, 76, 20);
      g.drawRegion(this.switchImage, 0, 0, 17, 17, Sprite.TRANS_NONE, 88, 81, 20);
      g.drawRegion(this.switchImage, 17, 0, 17, 17, Sprite.TRANS_NONE, 137, 81, 20);
      g.drawRegion(this.soundOptionImage, 0, 0, 59, 17, Sprite.TRANS_NONE, 78, 56, 20);
      g.drawRegion(this.soundOptionImage, 0, 17, 59, 17, Sprite.TRANS_NONE, 78, 139, 20);
      // One bar per volume step, each 20 pixels further right with a cap 9 pixels higher and a
      // body 9 pixels taller than the last: step 3 draws bodies of 0, 9 and 18 pixels.
      for (int bar = 0; bar < this.volumeStep; bar++)
      {
        g.drawRegion(this.soundPowerImage, 0, 44, 7, 1, Sprite.TRANS_NONE, 73 + bar * 20, 193, 20);
        g.drawRegion(this.soundPowerImage, 0, 0, 7, 8, Sprite.TRANS_NONE, 73 + bar * 20, 185 - bar * 9, 20);
        if (bar > 0)
          g.drawRegion(this.soundPowerImage, 0, 9, 7, bar * 9, Sprite.TRANS_NONE, 73 + bar * 20, 193 - bar * 9, 20);
      }
      // The arrow marks the selected row: the music row when soundOn is true, the volume row
      // otherwise.
      if (this.soundOn)
        g.drawRegion(this.arrowImage, 11, 0, 11, 9, Sprite.TRANS_NONE, 36, 58, 20);
      else
        g.drawRegion(this.arrowImage, 11, 0, 11, 9, Sprite.TRANS_NONE, 36, 144, 20);
      g.drawImage(this.goBackImage, 219, 300, 20);
      break;
    case 110:
      g.drawImage(this.menu3Image, 0, 0, 0);
      g.drawRegion(this.menuTopImage, 0, this.menuIndex * 14, 84, 14, Sprite.TRANS_NONE, 78, 10, 20);
      // The highlight sits on row stagePage, and the three rows show stages stageOffset+1 to
      // stageOffset+3.
      g.drawImage(this.passSelImage, 28, 188 + 25 * this.stagePage, 20);
      for (int row = 0; row < 3; row++)
      {
        // The progress byte selects the icon: 0 draws the locked frame, while 1 to 3 draw the open
        // frame, with a second mark beside it for 2 or 3.
        if (this.stageUnlocked[(this.stageOffset + row)] > 0)
        {
          g.drawRegion(this.passImage, 13, 0, 13, 10, Sprite.TRANS_NONE, 62, row * 25 + 195, 0);
          if (this.stageUnlocked[(this.stageOffset + row)] == 2)
            g.drawRegion(this.passImage, 26, 0, 13, 10, Sprite.TRANS_NONE, 92, row * 25 + 195, 0);
          else if (this.stageUnlocked[(this.stageOffset + row)] == 3)
            g.drawRegion(this.passImage, 39, 0, 13, 10, Sprite.TRANS_NONE, 92, row * 25 + 195, 0);
        }
        else
        {
          g.drawRegion(this.passImage, 0, 0, 13, 10, Sprite.TRANS_NONE, 62, row * 25 + 195, 0);
        }
        g.drawRegion(this.passImage, 13, 0, 13, 10, Sprite.TRANS_NONE, 62, row * 25 + 195, 0);
        int stageNumber;
        int hundreds;
        // Stage numbers drop leading zeros: stage 12 draws 1 and 2, and stage 5 only 5.
        if (((hundreds = (stageNumber = 1 + this.stageOffset + row) / 100 % 10) != 0) || (stageNumber > 1000))
          g.drawRegion(this.numsImage, hundreds * 10, 0, 10, 14, Sprite.TRANS_NONE, 168, 193 + row * 25, 0);
        int tens;
        if (((tens = stageNumber / 10 % 10) != 0) || (stageNumber > 100))
          g.drawRegion(this.numsImage, tens * 10, 0, 10, 14, Sprite.TRANS_NONE, 178, 193 + row * 25, 0);
        int ones = stageNumber % 10;
        g.drawRegion(this.numsImage, ones * 10, 0, 10, 14, Sprite.TRANS_NONE, 188, 193 + row * 25, 0);
      }
      g.drawImage(this.goBackImage, 219, 300, 20);
      break;
    default:
      break;
    }
    // Overlays are drawn over the screen above; 1 to 4 first fill the whole screen in black.
    switch (this.state)
    {
    case 1:
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setColor(16777215);
      // The prompt text differs between a first activation and a revive after activation is
      // already stored; the left and right soft keys are labelled at the bottom corners.
      if (!isActivated())
      {
        g.drawString("心之恋游戏主人欢迎您,", 120, 40, 65);
        g.drawString("想体验精彩的游戏内容,", 120, 70, 65);
        g.drawString("只需连续激活三次", 120, 100, 65);
        g.drawString("就可以进入游戏 ", 120, 130, 65);
        g.drawString(".", 120, 160, 65);
      }
      else
      {
        g.drawString("只需连续激活两次", 120, 40, 65);
        g.drawString("就可以复活 ", 120, 70, 65);
        g.drawString(".", 120, 100, 65);
      }
      g.drawString("激活", 2, 318, 36);
      g.drawString("退出", 238, 318, 40);
      return;
    case 2:
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setColor(16777215);
      g.drawString("激活中请稍等...", 120, 160, 0);
      return;
    case 3:
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setColor(16777215);
      g.drawString("[由mz激活分享]", 120, 160, 17);
      g.drawString("返回", 238, 318, 40);
      return;
    case 4:
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setColor(16777215);
      g.drawString("用户取消激活", 120, 160, 17);
      g.drawString("返回", 238, 318, 40);
      return;
    case 5:
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setColor(16777215);
      g.drawString("激活失败", 120, 10, 17);
      // One message line per entry of stateMessages, 16 pixels apart (i << 4), starting at y 26.
      for (int i = 0; i < this.stateMessages.length; i++)
        g.drawString(this.stateMessages[i], 10, 26 + (i << 4), 0);
      g.drawString("返回", 238, 318, 40);
      break;
    default:
      break;
    }
  }

  /**
   * Handles a key by its code and then by the current screen. Going by the moves they make, -1 and
   * -2 are up and down, -3 and -4 left and right, -5 select, -6 the left soft key and -7 the right
   * soft key. Keys are dropped while busy is set or when the key check fails. In the soft-key
   * branches the activation overlay is handled before menus and dialogs.
   */
  protected final void keyPressed(int keyCode)
  {
    if (key0 != PuzzleCanvas.hashString(strings[0]) - clock)
      return;
    if (this.busy)
      return;
    switch (keyCode)
    {
    case -7:
      switch (this.screen)
      {
      case 0:
        return;
      // On the main menu the right soft key only dismisses an overlay: states 1 and 3 to 6 go back
      // to 0.
      case 10:
        if (this.state == 1)
        {
          this.state = 0;
          return;
        }
        if (this.state == 3)
        {
          this.state = 0;
          return;
        }
        if (this.state == 4)
        {
          this.state = 0;
          return;
        }
        if (this.state == 5)
        {
          this.state = 0;
          return;
        }
        if (this.state == 6)
        {
          this.state = 0;
          return;
        }
        return;
      case 20:
        if (this.state == 3)
        {
          this.state = 0;
          return;
        }
        return;
      case 30:
        // A cancelled activation ends the game: the stage is marked 3 unless it was already
        // cleared, progress and score are saved, and the game-over screen loads its image and
        // resets lives.
        if (this.state == 4)
        {
          if (this.stageUnlocked[(this.level - 1)] < 2)
            this.stageUnlocked[(this.level - 1)] = 3;
          try
          {
            this.overImage = Image.createImage("/over.png");
          }
          catch (IOException ex)
          {
            ex.printStackTrace();
          }
          saveRecords();
          this.screen = 60;
          this.lives = 3;
          this.state = 0;
        }
        else if (this.state == 3)
        {
          this.state = 0;
        }
        else if (this.state == 5)
        {
          this.state = 0;
        }
        else if (this.state == 6)
        {
          // An error result (6) becomes the failure list (5) rather than closing.
          this.state = 5;
        }
        // Dismissing the revive prompt after activation is stored ends the game the same way as a
        // cancellation.
        if ((this.state == 1) && (isActivated()))
        {
          if (this.stageUnlocked[(this.level - 1)] < 2)
            this.stageUnlocked[(this.level - 1)] = 3;
          try
          {
            this.overImage = Image.createImage("/over.png");
          }
          catch (IOException ex)
          {
            ex.printStackTrace();
          }
          saveRecords();
          this.screen = 60;
          this.lives = 3;
          this.state = 0;
        }
        // The right soft key closes the in-game menu, or else opens or closes the restart dialog;
        // paused follows the dialog, so the countdown holds while it is up.
        if (this.menuOpen)
        {
          this.menuOpen = (this.paused = false);
          return;
        }
        this.pauseOpen = (!this.pauseOpen);
        this.paused = this.pauseOpen;
        return;
      case 50:
        this.screen = 10;
        this.paused = false;
        return;
      // Leaving game over restores the menu music, resets the menu to its first item and releases
      // the game-over image.
      case 60:
        stopMusic();
        playMusic("/menu.mid");
        startMusic();
        this.paused = false;
        this.screen = 10;
        this.menuIndex = 0;
        this.overImage = null;
        return;
      // Help, high scores and stage select share the exit path below.
      case 70:
      case 90:
      case 110:
        break;
      case 80:
        // Screen 80 starts a MapFileWriter only where the FileConnection API reports a version.
        if (System.getProperty("microedition.io.file.FileConnection.version") == null)
          return;
        new MapFileWriter(this).start();
        return;
      case 100:
        // Applies the chosen volume and starts the music if it was switched on before the options
        // are saved.
        setVolume(this.volumeStep * 20);
        startMusic();
        // only the options are saved here: a running game keeps its score out of the table
        int runningScore = this.score;
        this.score = 0;
        saveRecords();
        this.score = runningScore;
        break;
      default:
        return;
      }
      // Help and option images are released on the way out; the exit returns to the play screen
      // when the in-game menu is still open and to the main menu otherwise.
      this.helpImage = null;
      this.switchImage = null;
      this.pointImage = null;
      this.soundOptionImage = null;
      this.soundPowerImage = null;
      if (this.menuOpen)
      {
        this.screen = 30;
        return;
      }
      this.screen = 10;
      return;
    case -6:
      switch (this.screen)
      {
      case 0:
        return;
      case 10:
        if (this.state == 1)
        {
          // On the main menu, the prompt's left soft key starts an ActivationThread.
          new ActivationThread(this).start();
          return;
        }
        return;
      case 20:
        return;
      case 30:
        // On the play screen the prompt starts a ReactivationThread instead, and the failure list
        // (5) moves on to state 6.
        if (this.state == 1)
        {
          new ReactivationThread(this).start();
        }
        else if (this.state == 5)
        {
          this.state = 6;
        }
        // In-game menu actions by menuIndex: 1 help, 2 sound options, 4 quit to the main menu with
        // menu music, marking the stage 3 unless cleared and saving, and 5 resume.
        if ((this.menuOpen) && (this.state == 0))
        {
          switch (this.menuIndex)
          {
          case 1:
            try
            {
              this.helpImage = Image.createImage("/help.png");
            }
            catch (IOException ex)
            {
              ex.printStackTrace();
            }
            this.screen = 90;
            break;
          case 2:
            try
            {
              this.switchImage = Image.createImage("/switch.png");
              this.pointImage = Image.createImage("/point.png");
              this.soundOptionImage = Image.createImage("/soundoption.png");
              this.soundPowerImage = Image.createImage("/soundpower.png");
            }
            catch (IOException ex)
            {
              ex.printStackTrace();
            }
            this.screen = 100;
            return;
          case 4:
            stopMusic();
            playMusic("/menu.mid");
            startMusic();
            this.menuOpen = false;
            if (this.stageUnlocked[(this.level - 1)] < 2)
              this.stageUnlocked[(this.level - 1)] = 3;
            this.screen = 10;
            saveRecords();
            return;
          case 5:
            this.menuOpen = (this.paused = false);
            return;
          default:
            break;
          }
          return;
        }
        // Confirming the restart dialog costs a life: reaching -1 raises the activation prompt,
        // otherwise the timer refills, the level restarts and the cursor goes back to (4,4).
        if ((this.pauseOpen) && (this.state == 0))
        {
          this.lives -= 1;
          this.pauseOpen = false;
          if (this.lives == -1)
          {
            this.state = 1;
            return;
          }
          this.timeLeft = 1800;
          startLevelThread();
          this.cursorCol = 4;
          this.cursorRow = 4;
          return;
        }
        // With nothing open and no overlay, the left soft key opens the in-game menu on its first
        // row (menuIndex 5, menuSel 0) and pauses the countdown.
        if ((this.state == 0) && (!this.menuOpen))
        {
          this.menuOpen = true;
          this.menuIndex = 5;
          this.menuSel = 0;
          this.paused = true;
          return;
        }
        return;
      case 50:
        return;
      case 60:
        return;
      // Screen 80 goes back to play with a full timer and the cursor at (4,4).
      case 80:
        this.timeLeft = 1800;
        this.cursorCol = 4;
        this.cursorRow = 4;
        this.screen = 30;
        break;
      default:
        break;
      }
      return;
    case -5:
      switch (this.screen)
      {
      case 0:
        return;
      case 10:
        // Main menu items by menuIndex: 0 start, 1 help, 2 options, 3 high scores, 4 exit, 7 stage
        // select.
        switch (this.menuIndex)
        {
        case 0:
          // Start needs a stored activation: without one the prompt appears; with one stage 1
          // begins with three lives, score 0 and game music, with both in-game dialogs closed.
          if ((!isActivated()) && (this.state == 0))
          {
            this.state = 1;
            return;
          }
          if ((isActivated()) && (this.state == 0))
          {
            this.screen = 20;
            this.level = 1;
            stopMusic();
            playMusic("/bg.mid");
            startMusic();
            startLevelThread();
            this.cursorCol = 4;
            this.cursorRow = 4;
            this.lives = 3;
            this.score = 0;
            this.pauseOpen = (this.menuOpen = false);
            return;
          }
          return;
        case 1:
          try
          {
            this.helpImage = Image.createImage("/help.png");
          }
          catch (IOException ex)
          {
            ex.printStackTrace();
          }
          this.screen = 90;
          return;
        case 2:
          try
          {
            this.switchImage = Image.createImage("/switch.png");
            this.pointImage = Image.createImage("/point.png");
            this.soundOptionImage = Image.createImage("/soundoption.png");
            this.soundPowerImage = Image.createImage("/soundpower.png");
          }
          catch (IOException ex)
          {
            ex.printStackTrace();
          }
          this.screen = 100;
          return;
        case 3:
          this.screen = 70;
          return;
        case 4:
          this.midlet.exitApp();
          break;
        case 7:
          this.stagePage = 0;
          this.stageOffset = 0;
          this.screen = 110;
          return;
        default:
          break;
        }
        return;
      case 20:
        return;
      case 30:
        // Select on the in-game menu unpauses first and then runs the same actions as the left
        // soft key.
        if (this.menuOpen)
        {
          this.paused = false;
          switch (this.menuIndex)
          {
          case 1:
            try
            {
              this.helpImage = Image.createImage("/help.png");
            }
            catch (IOException ex)
            {
              ex.printStackTrace();
            }
            this.screen = 90;
            break;
          case 2:
            try
            {
              this.switchImage = Image.createImage("/switch.png");
              this.pointImage = Image.createImage("/point.png");
              this.soundOptionImage = Image.createImage("/soundoption.png");
              this.soundPowerImage = Image.createImage("/soundpower.png");
            }
            catch (IOException ex)
            {
              ex.printStackTrace();
            }
            this.screen = 100;
            break;
          case 4:
            stopMusic();
            playMusic("/menu.mid");
            startMusic();
            this.menuOpen = false;
            if (this.stageUnlocked[(this.level - 1)] < 2)
              this.stageUnlocked[(this.level - 1)] = 3;
            this.screen = 10;
            saveRecords();
            break;
          case 5:
            this.menuOpen = (this.paused = false);
            break;
          default:
            break;
          }
        }
        else if (!this.pauseOpen)
        {
          // Select on a slide marker starts the slide thread; on a block other than 7 it marks
          // where that block may slide; on an empty or 7 cell only the sprite reacts.
          if (this.grid[this.cursorRow][this.cursorCol] == 8)
            new BlockSlideThread(this).start();
          else if ((this.grid[this.cursorRow][this.cursorCol] != 0) && (this.grid[this.cursorRow][this.cursorCol] != 7))
          {
            // clear the previous slide markers, then mark the empty cells the block can slide to
            for (int k = 0; k < this.grid[0].length; k++)
              if (this.grid[this.prevRow][k] == 8)
                this.grid[this.prevRow][k] = 0;
            // Markers spread left over empty cells and stop after the first cell whose cell below
            // is empty or holds the same value, so the block can slide at most to a drop or a
            // match. Example: a block at col 5 with cols 4 and 3 empty, col 4 resting on a
            // different block and nothing under col 3 marks cols 4 and 3.
            for (int k = this.cursorCol - 1; (k >= 0) && (this.grid[this.cursorRow][k] == 0); k--)
            {
              this.grid[this.cursorRow][k] = 8;
              if ((this.grid[(this.cursorRow + 1)][k] == 0) || (this.grid[(this.cursorRow + 1)][k] == this.grid[this.cursorRow][this.cursorCol]))
                break;
            }
            // The same rule marks the cells to the right.
            for (int k = this.cursorCol + 1; (k < this.grid[this.cursorRow].length) && (this.grid[this.cursorRow][k] == 0); k++)
            {
              this.grid[this.cursorRow][k] = 8;
              if ((this.grid[(this.cursorRow + 1)][k] == 0) || (this.grid[(this.cursorRow + 1)][k] == this.grid[this.cursorRow][this.cursorCol]))
                break;
            }
            // Remembers the selected block, so settleBlocks knows where the slide starts and the
            // next selection can clear this row's markers.
            this.prevCol = this.cursorCol;
            this.prevRow = this.cursorRow;
          }
          // nextInt() % 6 lies in -5..5, so after adding 2 and taking abs the value is 0..7: -4
          // gives abs(-2) = 2. Values 2 to 7 pick a reaction below; 0 and 1 leave the current
          // sequence and make run() walk the sprite until it picks again on the next tick
          // divisible by 10.
          this.direction = Math.abs(this.random.nextInt() % 6 + 2);
        }
        switch (this.direction)
        {
        case 2:
          this.loli.setFrameSequence(this.frameSeqTwo);
          return;
        case 3:
          this.loli.setFrameSequence(this.frameSeqThree);
          return;
        case 4:
          this.loli.setFrameSequence(this.frameSeqFour);
          return;
        case 5:
          this.loli.setFrameSequence(this.frameSeqFive);
          return;
        case 6:
          this.loli.setFrameSequence(this.frameSeqSix);
          return;
        case 7:
          this.loli.setFrameSequence(this.frameSeqSeven);
          break;
        default:
          break;
        }
        return;
      case 50:
        return;
      case 60:
        return;
      case 110:
        // Only open or cleared stages start; level becomes the 1-based number of the highlighted
        // stage, and the level thread is started with a full timer and three lives.
        if (this.stageUnlocked[(this.stagePage + this.stageOffset)] > 0)
        {
          this.cursorCol = 4;
          this.cursorRow = 4;
          this.lives = 3;
          this.score = 0;
          this.level = (this.stagePage + this.stageOffset + 1);
          this.timeLeft = 1800;
          stopMusic();
          playMusic("/bg.mid");
          startMusic();
          startLevelThread();
          return;
        }
        return;
      default:
        return;
      }
    case -4:
      switch (this.screen)
      {
      case 0:
        return;
      case 10:
        return;
      case 20:
        return;
      case 30:
      case 80:
        if ((!this.menuOpen) && (!this.pauseOpen) && (this.cursorCol < 9))
          this.cursorCol += 1;
        return;
      case 50:
        return;
      // Right on the music row switches music off; on the volume row it raises the step, capped at
      // 5. setVolume and startMusic run in both cases, and startMusic does nothing while music is
      // off.
      case 100:
        if (!this.soundOn)
        {
          this.volumeStep += 1;
          if (this.volumeStep > 5)
            this.volumeStep = 5;
        }
        else
        {
          this.musicOn = false;
          stopMusic();
        }
        setVolume(this.volumeStep * 20);
        startMusic();
        return;
      default:
        return;
      }
    case -3:
      switch (this.screen)
      {
      case 0:
        return;
      case 10:
        return;
      case 20:
        return;
      case 30:
      case 80:
        if ((!this.menuOpen) && (!this.pauseOpen) && (this.cursorCol > 0))
          this.cursorCol -= 1;
        return;
      case 50:
        return;
      case 100:
        // Left on the music row switches music on; on the volume row it lowers the step, never
        // below 1.
        if (!this.soundOn)
        {
          this.volumeStep -= 1;
          if (this.volumeStep < 1)
            this.volumeStep = 1;
        }
        else
        {
          this.musicOn = true;
          startMusic();
        }
        setVolume(this.volumeStep * 20);
        startMusic();
        return;
      default:
        return;
      }
    case -2:
      switch (this.screen)
      {
      case 0:
        return;
      case 10:
        // Down cycles the main menu through 0, 1, 2, 3, 4 and wraps from 4 to 0.
        switch (this.menuIndex)
        {
        case 0:
          this.menuIndex = 1;
          return;
        case 1:
        case 2:
        case 3:
          this.menuIndex += 1;
          return;
        case 4:
          this.menuIndex = 0;
          break;
        default:
          break;
        }
        return;
      case 20:
        return;
      case 30:
      case 80:
        if (this.menuOpen)
        {
          // Down steps the in-game menu through 1, 2, 4, 5 and wraps from 5 to 1; menuSel follows
          // as 0..3 and wraps from 3 to 0.
          switch (this.menuIndex)
          {
          case 1:
            this.menuIndex = 2;
            break;
          case 2:
            this.menuIndex = 4;
            break;
          case 4:
            this.menuIndex = 5;
            break;
          case 5:
            this.menuIndex = 1;
            break;
          default:
            break;
          }
          this.menuSel += 1;
          if (this.menuSel == 4)
            this.menuSel = 0;
        }
        else if ((!this.pauseOpen) && (this.cursorRow < 9))
        {
          this.cursorRow += 1;
        }
        return;
      case 50:
        return;
      case 100:
        if (this.soundOn)
          this.soundOn = false;
        return;
      case 110:
        // Down moves the highlight to the bottom row first and then scrolls. Once stageOffset+3
        // reaches 21 the offset is set to 21 - 4 = 17, so the last row shown is stage 20.
        if (this.stagePage < 2)
        {
          this.stagePage += 1;
          return;
        }
        this.stageOffset += 1;
        if (this.stageOffset + 3 >= this.stageUnlocked.length)
        {
          this.stageOffset = (this.stageUnlocked.length - 4);
          return;
        }
        return;
      default:
        return;
      }
    case -1:
      switch (this.screen)
      {
      case 0:
        return;
      case 10:
        // Up cycles the main menu the other way, wrapping from 0 to 4.
        switch (this.menuIndex)
        {
        case 0:
          this.menuIndex = 4;
          return;
        case 1:
          this.menuIndex = 0;
          break;
        case 2:
        case 3:
        case 4:
          this.menuIndex -= 1;
          return;
        default:
          break;
        }
        return;
      case 20:
        return;
      case 30:
      case 80:
        if (this.menuOpen)
        {
          switch (this.menuIndex)
          {
          case 1:
            this.menuIndex = 5;
            break;
          case 2:
            this.menuIndex = 1;
            break;
          case 4:
            this.menuIndex = 2;
            break;
          case 5:
            this.menuIndex = 4;
            break;
          default:
            break;
          }
          this.menuSel -= 1;
          if (this.menuSel == -1)
            this.menuSel = 3;
        }
        else if ((!this.pauseOpen) && (this.cursorRow > 0))
        {
          this.cursorRow -= 1;
        }
        return;
      case 50:
        return;
      case 100:
        if (!this.soundOn)
        {
          this.soundOn = true;
          return;
        }
        return;
      case 110:
        // Up moves the highlight to the top row first and then scrolls back, never past offset 0.
        if (this.stagePage > 0)
        {
          this.stagePage -= 1;
          return;
        }
        this.stageOffset -= 1;
        if (this.stageOffset < 0)
        {
          this.stageOffset = 0;
          return;
        }
        return;
      default:
        return;
      }
    default:
      break;
    }
  }

  /**
   * Carries out a slide and all that follows it on the shared grid, sleeping 100 ms per step so
   * run()'s repaints show each move. It moves the block from prevCol along cursorRow through slide
   * markers toward cursorCol, clears the row's markers, drops the block down its column, clears
   * any match around its landing cell, and then settles each block above the landing row by
   * recursion. Only the outermost call clears busy, so keys stay blocked until the whole cascade
   * is done.
   */
  private void settleBlocks()
  {
    if (key5 != PuzzleCanvas.hashString(strings[5]) - clock)
      return;
    // A busy flag already set means this is a nested call made by the gravity pass at the end.
    boolean outermost = !this.busy;
    this.busy = true;
    // Sliding left: each marker cell from prevCol-1 down to cursorCol takes the block from its
    // right neighbour. Example: prevCol 6 and cursorCol 4 with markers at 5 and 4 move the block 6
    // to 5, then 5 to 4, 100 ms apart.
    if (this.cursorCol < this.prevCol)
    {
      for (int i = this.prevCol - 1; i >= this.cursorCol; i--)
        if (this.grid[this.cursorRow][i] == 8)
        {
          this.grid[this.cursorRow][i] = this.grid[this.cursorRow][(i + 1)];
          this.grid[this.cursorRow][(i + 1)] = 0; try
          {
            Thread.sleep(100L); } catch (InterruptedException ex) {
          }
        }
    }
    else if (this.cursorCol > this.prevCol)
    {
      // Sliding right mirrors the left case, each marker taking the block from its left neighbour.
      for (int m = this.prevCol + 1; m <= this.cursorCol; m++)
        if (this.grid[this.cursorRow][m] == 8)
        {
          this.grid[this.cursorRow][m] = this.grid[this.cursorRow][(m - 1)];
          this.grid[this.cursorRow][(m - 1)] = 0; try
          {
            Thread.sleep(100L); } catch (InterruptedException ex) {
          }
        }
    }
    // Markers still left on the row are cleared whether or not the slide used them.
    for (int n = 0; n < this.grid[0].length; n++)
      if (this.grid[this.cursorRow][n] == 8)
        this.grid[this.cursorRow][n] = 0;
    // let the moved block fall down its column
    int j;
    // Drops the block one row per 100 ms while the cell below is empty; stopping needs a nonzero
    // cell further down that column.
    for (j = this.cursorRow + 1; this.grid[j][this.cursorCol] == 0; j++)
    {
      this.grid[j][this.cursorCol] = this.grid[(j - 1)][this.cursorCol];
      this.grid[(j - 1)][this.cursorCol] = 0; try
      {
        Thread.sleep(100L); } catch (InterruptedException ex) {
      }
    }
    // The cursor follows the block to the row where it landed, which the match check and the
    // gravity pass both use.
    this.cursorRow = (j - 1);
    int col = this.cursorCol;
    int row = this.cursorRow;
    if ((this.grid[row][col] != 0) && (this.grid[row][col] != 7))
    {
      // Patterns are tried in order and only the first that fits is cleared: left, right and below
      // (4 cells); left and below; right and below; left and right (3 cells); then left, right or
      // below alone (2 cells).
      if (this.clearCount == 0)
      {
        // Example: a block of value 2 landing between two 2s with a 2 beneath clears all four; if
        // only the left and the one below are 2, three cells clear.
        if ((this.grid[row][col] == this.grid[row][(col - 1)]) && (this.grid[row][col] == this.grid[row][(col + 1)]) && (this.grid[row][col] == this.grid[(row + 1)][col]))
        {
          this.grid[row][col] = (this.grid[row][(col - 1)] = this.grid[(row + 1)][col] = this.grid[row][(col + 1)] = 0);
          this.clearCount = 4;
          this.clearCols = new int[this.clearCount];
          this.clearRows = new int[this.clearCount];
          this.clearCols[0] = col;
          this.clearRows[0] = row;
          this.clearCols[1] = col;
          this.clearRows[1] = (row + 1);
          this.clearCols[2] = (col - 1);
          this.clearRows[2] = row;
          this.clearCols[3] = (col + 1);
          this.clearRows[3] = row;
        }
        else if ((this.grid[row][col] == this.grid[row][(col - 1)]) && (this.grid[row][col] == this.grid[(row + 1)][col]))
        {
          this.grid[row][col] = (this.grid[(row + 1)][col] = this.grid[row][(col - 1)] = 0);
          this.clearCount = 3;
          this.clearCols = new int[this.clearCount];
          this.clearRows = new int[this.clearCount];
          this.clearCols[0] = col;
          this.clearRows[0] = row;
          this.clearCols[1] = col;
          this.clearRows[1] = (row + 1);
          this.clearCols[2] = (col - 1);
          this.clearRows[2] = row;
        }
        else if ((this.grid[row][col] == this.grid[row][(col + 1)]) && (this.grid[row][col] == this.grid[(row + 1)][col]))
        {
          this.grid[row][col] = (this.grid[(row + 1)][col] = this.grid[row][(col + 1)] = 0);
          this.clearCount = 3;
          this.clearCols = new int[this.clearCount];
          this.clearRows = new int[this.clearCount];
          this.clearCols[0] = col;
          this.clearRows[0] = row;
          this.clearCols[1] = col;
          this.clearRows[1] = (row + 1);
          this.clearCols[2] = (col + 1);
          this.clearRows[2] = row;
        }
        else if ((this.grid[row][col] == this.grid[row][(col - 1)]) && (this.grid[row][col] == this.grid[row][(col + 1)]))
        {
          this.grid[row][col] = (this.grid[row][(col + 1)] = this.grid[row][(col - 1)] = 0);
          this.clearCount = 3;
          this.clearCols = new int[this.clearCount];
          this.clearRows = new int[this.clearCount];
          this.clearCols[0] = col;
          this.clearRows[0] = row;
          this.clearCols[1] = (col - 1);
          this.clearRows[1] = row;
          this.clearCols[2] = (col + 1);
          this.clearRows[2] = row;
        }
        else if (this.grid[row][col] == this.grid[row][(col - 1)])
        {
          this.grid[row][col] = (this.grid[row][(col - 1)] = 0);
          this.clearCount = 2;
          this.clearCols = new int[this.clearCount];
          this.clearRows = new int[this.clearCount];
          this.clearCols[0] = col;
          this.clearRows[0] = row;
          this.clearCols[1] = (col - 1);
          this.clearRows[1] = row;
        }
        else if (this.grid[row][col] == this.grid[row][(col + 1)])
        {
          this.grid[row][col] = (this.grid[row][(col + 1)] = 0);
          this.clearCount = 2;
          this.clearCols = new int[this.clearCount];
          this.clearRows = new int[this.clearCount];
          this.clearCols[0] = col;
          this.clearRows[0] = row;
          this.clearCols[1] = (col + 1);
          this.clearRows[1] = row;
        }
        else if (this.grid[row][col] == this.grid[(row + 1)][col])
        {
          this.grid[row][col] = (this.grid[(row + 1)][col] = 0);
          this.clearCount = 2;
          this.clearCols = new int[this.clearCount];
          this.clearRows = new int[this.clearCount];
          this.clearCols[0] = col;
          this.clearRows[0] = row;
          this.clearCols[1] = col;
          this.clearRows[1] = (row + 1);
        }
      }
      // The animation runs four 100 ms steps, taking clearAnim from -1 through 0 to 3; the matched
      // cells are already zero, so paint shows only the shadow over them until clearCount drops
      // back to 0.
      boolean cleared = this.clearCount != 0;
      if (cleared)
      {
        for (int step = 0; step < 4; step++)
        {
          this.clearAnim += 1;
          try
          {
            Thread.sleep(100L); } catch (InterruptedException ex) {
            ex.printStackTrace();
          }
        }
        this.clearCount = 0;
        this.clearAnim = -1;
      }
      // blocks above may now fall as well: after the slide, and where stars vanished
      if (outermost || cleared)
      for (int upperRow = row - 1; upperRow >= 0; upperRow--)
        for (int upperCol = 0; upperCol < this.grid[0].length; upperCol++)
          if ((this.grid[upperRow][upperCol] != 0) && (this.grid[upperRow][upperCol] != 7))
          {
            // Each block above the landing row is settled in turn by moving the cursor onto it and
            // recursing; a nested call only rescans the rows above its own landing cell when it
            // cleared a match itself.
            this.cursorRow = upperRow;
            this.cursorCol = upperCol;
            settleBlocks();
          }
    }
    // only the outermost settle lets the keys back in
    this.busy = !outermost;
  }

  /**
   * Drives both phases of this canvas. In the startup phase it paints frames of frameMillis until
   * clock reaches maxMillis, counting only frames while the canvas is shown, then raises started
   * and calls startGame, ignoring any exception. In the game phase it loops while running, about
   * every 100 ms: on the play screen it counts down, moves the eye and sprite and handles
   * timeouts, then flips blinkPhase, frees memory when low and repaints.
   */
  public final void run()
  {
    if (started < 1)
    {
      while (clock < this.maxMillis)
      {
        // Time spent off screen does not count toward the startup frames.
        if (isShown())
        {
          long l = System.currentTimeMillis();
          tick();
          repaint();
          serviceRepaints();
          // Sleeps only for the rest of the frame: a frame that took 20 ms sleeps 44 ms.
          int j = (int)(System.currentTimeMillis() - l);
          if (j < this.frameMillis)
            try
            {
              Thread.sleep(this.frameMillis - j); } catch (Exception localException1) {
            }
          // clock rises in whole 64 ms steps whatever the real time was, so the loop ends after 32
          // shown frames with clock at 2048, the value later subtracted in every key check.
          clock += this.frameMillis;
        }
        else
          Thread.yield();
      }
      // Raising started switches paint, run, currentMillis and openResource to their game paths;
      // startGame then hands over to the MIDlet.
      markReady();
      try
      {
        startGame();
      }
      catch (Exception localException2)
      {
      }
      return;
    }
    while (this.running)
    {
      this.lastTick = System.currentTimeMillis();
      switch (this.screen)
      {
      case 30:
        if (!this.paused)
        {
          // The countdown holds while an activation overlay is up.
          if (this.state == 0)
            this.timeLeft -= 1;
          // eyeFrame rises once per paint, so the eye jumps whenever a tick sees it at a multiple
          // of 8; abs(nextInt() % 100 + 50) lies in 0..149.
          if (this.eyeFrame % 8 == 0)
          {
            this.eyeX = Math.abs(this.random.nextInt() % 100 + 50);
            this.eyeY = Math.abs(this.random.nextInt() % 100 + 50);
          }
          // Every tenth tick the sprite picks walking left (0, unmirrored) or right (1, mirrored),
          // which also ends any reaction set by a key press.
          if (this.frameTick % 10L == 0L)
          {
            this.direction = (Math.abs(this.random.nextInt()) % 2);
            switch (this.direction)
            {
            case 0:
              this.loli.setFrameSequence(this.frameSeqOne);
              this.loli.setTransform(Sprite.TRANS_NONE);
              break;
            case 1:
              this.loli.setFrameSequence(this.frameSeqOne);
              this.loli.setTransform(Sprite.TRANS_MIRROR);
              break;
            default:
              break;
            }
          }
          // Walks 2 pixels per tick within x 0..195, where 195 is 240 minus the 45-pixel frame
          // width.
          switch (this.direction)
          {
          case 0:
            this.loliX -= 2;
            if (this.loliX < 0)
              this.loliX = 0;
            this.loli.setPosition(this.loliX, this.loliY);
            break;
          case 1:
            this.loliX += 2;
            if (this.loliX > 195)
              this.loliX = 195;
            this.loli.setPosition(this.loliX, this.loliY);
            break;
          default:
            break;
          }
          this.loli.nextFrame();
        }
        // A timeout costs a life in the same way as confirming the restart dialog.
        if (this.timeLeft == 0)
        {
          this.lives -= 1;
          this.pauseOpen = false;
          if (this.lives == -1)
          {
            this.state = 1;
          }
          else
          {
            this.timeLeft = 1800;
            startLevelThread();
            this.cursorCol = 4;
            this.cursorRow = 4;
          }
        }
        break;
      default:
        break;
      }
      this.frameTick += 1L;
      // blinkPhase flips on even ticks, so each phase lasts two ticks, about 200 ms.
      if (this.frameTick % 2L == 0L)
        this.blinkPhase = (++this.blinkPhase % 2);
      // Requests garbage collection when free heap drops below 10000 bytes.
      if (Runtime.getRuntime().freeMemory() < 10000L)
        System.gc();
      repaint(0, 0, 240, 320);
      try
      {
        // Keeps each tick near 100 ms: a tick whose work took 30 ms sleeps for 70 ms.
        if (System.currentTimeMillis() - this.lastTick < 100L)
          Thread.sleep(100L - (System.currentTimeMillis() - this.lastTick));
      }
      catch (InterruptedException ex)
      {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Reports whether the pay46 store holds a first record whose leading boolean is true. A failed
   * key check, an empty store, a false value and any store or read error all give false. The store
   * is opened with creation allowed, so the first call creates it empty.
   */
  private static boolean isActivated()
  {
    if (key16 != PuzzleCanvas.hashString(strings[16]) - clock)
      return false;
    try
    {
      RecordStore localRecordStore = RecordStore.openRecordStore("pay46", true);
      if (localRecordStore.getNumRecords() == 0)
        return false;
      System.out.println("11111");
      byte[] arrayOfByte = localRecordStore.getRecord(1);
      System.out.println("22222");
      ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
      DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
      System.out.println("33333");
      if (localDataInputStream.readBoolean())
      {
        localRecordStore.closeRecordStore();
        return true;
      }
      localRecordStore.closeRecordStore();
      return false;
    }
    catch (RecordStoreFullException localRecordStoreFullException)
    {
      localRecordStoreFullException.printStackTrace();
      return false;
    }
    catch (RecordStoreNotFoundException localRecordStoreNotFoundException)
    {
      localRecordStoreNotFoundException.printStackTrace();
      return false;
    }
    catch (RecordStoreException localRecordStoreException)
    {
      localRecordStoreException.printStackTrace();
      return false;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    return false;
  }

  /**
   * Reads scores, stage progress and sound options from the loliscore store, or writes defaults on
   * first run. Record 1 is five big-endian ints (20 bytes), record 2 one byte for each of the
   * first 20 stages, record 3 a boolean and an int (5 bytes). On first run stage 1 is opened,
   * music is on and volumeStep keeps its default; saveRecords overwrites the same three records by
   * number, so the order must match.
   */
  private final void loadRecords()
  {
    if (key4 != PuzzleCanvas.hashString(strings[4]) - clock)
      return;
    try
    {
      RecordStore store;
      if ((store = RecordStore.openRecordStore("loliscore", true)).getNumRecords() == 0)
      {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        for (int i = 0; i < 5; i++)
        {
          out.writeInt(this.scores[i]);
        }
        byte[] scoreBytes = buffer.toByteArray();
        store.addRecord(scoreBytes, 0, scoreBytes.length);
        // Resetting the buffer lets one stream build the three records one after another.
        buffer.reset();
        this.stageUnlocked[0] = 1;
        // Only stageCount-1 entries, the first 20 of 21, are written here and read back below.
        for (int i = 0; i < this.stageCount - 1; i++) {
          out.writeByte(this.stageUnlocked[i]);
        }
        byte[] stageBytes = buffer.toByteArray();
        store.addRecord(stageBytes, 0, stageBytes.length);
        buffer.reset();
        this.musicOn = true;
        out.writeBoolean(true);
        out.writeInt(this.volumeStep);
        byte[] optionBytes = buffer.toByteArray();
        store.addRecord(optionBytes, 0, optionBytes.length);
        out.close();
        buffer.close();
      }
      else
      {
        byte[] scoreRecord = store.getRecord(1);
        ByteArrayInputStream bytesIn = new ByteArrayInputStream(scoreRecord);
        DataInputStream in = new DataInputStream(bytesIn);
        for (int i = 0; i < 5; i++) {
          this.scores[i] = in.readInt();
        }
        byte[] stageRecord = store.getRecord(2);
        bytesIn = new ByteArrayInputStream(stageRecord);
        in = new DataInputStream(bytesIn);
        for (int i = 0; i < this.stageCount - 1; i++)
          this.stageUnlocked[i] = in.readByte();
        byte[] optionRecord = store.getRecord(3);
        bytesIn = new ByteArrayInputStream(optionRecord);
        in = new DataInputStream(bytesIn);
        this.musicOn = in.readBoolean();
        this.volumeStep = in.readInt();
      }
      store.closeRecordStore();
    }
    catch (RecordStoreFullException ex)
    {
      ex.printStackTrace();
    }
    catch (RecordStoreNotFoundException ex)
    {
      ex.printStackTrace();
    }
    catch (RecordStoreException ex)
    {
      ex.printStackTrace();
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Merges score into the top five, writes all three records back and sets score to 0. The store
   * is opened without creation, so it must already exist from loadRecords; store errors are
   * printed and skipped, and score is zeroed either way.
   */
  private final void saveRecords()
  {
    if (key0 != PuzzleCanvas.hashString(strings[0]) - clock)
      return;
    // insert the current score into the top five
    for (int j = 0; (j < 5) && (this.score != this.scores[j]); j++)
    {
      // Order stays descending: the first smaller entry makes room by shifting the rest down and
      // dropping the fifth. Example: [900,500,300,0,0] with 600 becomes [900,600,500,300,0]. The
      // loop stops at an equal entry, so a score already listed is not added twice and a score of
      // 0 changes nothing.
      if (this.score > this.scores[j])
      {
        for (int k = 4; k > j; k--)
          this.scores[k] = this.scores[(k - 1)];
        this.scores[j] = this.score;
        break;
      }
    }
    try
    {
      RecordStore store = RecordStore.openRecordStore("loliscore", false);
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      for (int i = 0; i < 5; i++)
      {
        out.writeInt(this.scores[i]);
      }
      byte[] scoreBytes = buffer.toByteArray();
      store.setRecord(1, scoreBytes, 0, scoreBytes.length);
      buffer.reset();
      for (int i = 0; i < this.stageCount - 1; i++)
        out.writeByte(this.stageUnlocked[i]);
      byte[] stageBytes = buffer.toByteArray();
      store.setRecord(2, stageBytes, 0, stageBytes.length);
      buffer.reset();
      out.writeBoolean(this.musicOn);
      out.writeInt(this.volumeStep);
      byte[] optionBytes = buffer.toByteArray();
      store.setRecord(3, optionBytes, 0, optionBytes.length);
      out.close();
      buffer.close();
      store.closeRecordStore();
    }
    catch (RecordStoreFullException ex)
    {
      ex.printStackTrace();
    }
    catch (RecordStoreNotFoundException ex)
    {
      ex.printStackTrace();
    }
    catch (RecordStoreException ex)
    {
      ex.printStackTrace();
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
    }
    this.score = 0;
  }

  /**
   * Replaces the current player with a MIDI player for the given resource, realized and
   * prefetched, and reapplies the stored volume. volumeControl is cleared because it belonged to
   * the old player, so setVolume fetches the new one. The callers in this class stop the old
   * player first, so musicStarted is false when they call startMusic next.
   */
  private void playMusic(String path)
  {
    if (key14 != PuzzleCanvas.hashString(strings[14]) - clock)
      return;
    try
    {
      InputStream is = openResource(getClass(), path);
      if (this.player != null)
        this.player.close();
      this.player = Manager.createPlayer(is, "audio/midi");
      this.volumeControl = null;
      this.player.realize();
      // A loop count of -1 repeats the music indefinitely.
      this.player.setLoopCount(-1);
      this.player.prefetch();
      setVolume(this.volume);
      is.close();
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
    }
    catch (MediaException ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Stores the level and applies it through the player's VolumeControl, fetched on first use after
   * each new player; with no player yet the level is only stored, and playMusic applies it later.
   */
  private void setVolume(int volume)
  {
    if (key11 != PuzzleCanvas.hashString(strings[11]) - clock)
      return;
    this.volume = (byte)volume;
    if ((this.volumeControl == null) && (this.player != null))
      this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
    if (this.volumeControl != null)
      this.volumeControl.setLevel(this.volume);
  }

  /**
   * Starts the player only when one exists, music is switched on and it is not already marked as
   * started; the mark is set even if start throws, and stopMusic clears it.
   */
  private void startMusic()
  {
    if (key9 != PuzzleCanvas.hashString(strings[9]) - clock)
      return;
    if ((this.player != null) && (!this.musicStarted) && (this.musicOn))
    {
      try
      {
        this.player.start();
      }
      catch (MediaException ex)
      {
        ex.printStackTrace();
      }
      this.musicStarted = true;
    }
  }

  /**
   * Stops the player if startMusic marked it as started and clears that mark, so a later
   * startMusic can start it again.
   */
  private void stopMusic()
  {
    if (key7 != PuzzleCanvas.hashString(strings[7]) - clock)
      return;
    if ((this.player != null) && (this.musicStarted))
    {
      try
      {
        this.player.stop();
      }
      catch (MediaException ex)
      {
        ex.printStackTrace();
      }
      this.musicStarted = false;
    }
  }

  /**
   * Sets paused on the given canvas for code outside this class; does nothing when its key check
   * fails.
   */
  static void setPaused(PuzzleCanvas canvas, boolean paused)
  {
    if (key17 != PuzzleCanvas.hashString(strings[17]) - clock)
      return;
    canvas.paused = paused;
  }

  /**
   * Switches the given canvas to another screen; ignored when the key check fails.
   */
  static void setScreen(PuzzleCanvas canvas, int screen)
  {
    if (key0 != PuzzleCanvas.hashString(strings[0]) - clock)
      return;
    canvas.screen = screen;
  }

  /**
   * Returns the canvas's sprite, or null when the key check fails.
   */
  static Sprite getLoli(PuzzleCanvas canvas)
  {
    if (key0 != PuzzleCanvas.hashString(strings[0]) - clock)
      return null;
    return canvas.loli;
  }

  /**
   * Returns the walking sequence, frameSeqOne, or null when the key check fails.
   */
  static int[] getFrameSeqLeft(PuzzleCanvas canvas)
  {
    if (key17 != PuzzleCanvas.hashString(strings[17]) - clock)
      return null;
    return canvas.frameSeqOne;
  }

  /**
   * Returns the 1-based level, or 0 when the key check fails.
   */
  static int getLevel(PuzzleCanvas canvas)
  {
    if (key12 != PuzzleCanvas.hashString(strings[12]) - clock)
      return 0;
    return canvas.level;
  }

  /**
   * Returns the grid array itself, so changes made through it show in the next paint and in
   * settleBlocks; null when the key check fails.
   */
  static byte[][] getGrid(PuzzleCanvas canvas)
  {
    if (key18 != PuzzleCanvas.hashString(strings[18]) - clock)
      return null;
    return canvas.grid;
  }

  /**
   * Returns frameSeqThree, or null when the key check fails.
   */
  static int[] getFrameSeqThree(PuzzleCanvas canvas)
  {
    if (key1 != PuzzleCanvas.hashString(strings[1]) - clock)
      return null;
    return canvas.frameSeqThree;
  }

  /**
   * Sets loliX to 97, which is (240 - 45) / 2 in integer division, after its key check.
   */
  static void setLoliXAt(PuzzleCanvas canvas, int x)
  {
    if (key3 != PuzzleCanvas.hashString(strings[3]) - clock)
      return;
    canvas.loliX = 97;
  }

  /**
   * Sets loliY to 265, which puts the bottom edge of the 45-pixel frame at 310, after its key
   * check.
   */
  static void setLoliYAt(PuzzleCanvas canvas, int y)
  {
    if (key5 != PuzzleCanvas.hashString(strings[5]) - clock)
      return;
    canvas.loliY = 265;
  }

  /**
   * Returns the sprite's x, or 0 when the key check fails.
   */
  static int getLoliX(PuzzleCanvas canvas)
  {
    if (key6 != PuzzleCanvas.hashString(strings[6]) - clock)
      return 0;
    return canvas.loliX;
  }

  /**
   * Returns the sprite's y, or 0 when the key check fails.
   */
  static int getLoliY(PuzzleCanvas canvas)
  {
    if (key0 != PuzzleCanvas.hashString(strings[0]) - clock)
      return 0;
    return canvas.loliY;
  }

  /**
   * Sets direction to 3 after its key check; run() walks the sprite only for 0 and 1, so it stands
   * still until the next tenth tick picks again.
   */
  static void setDirection(PuzzleCanvas canvas, int direction)
  {
    if (key17 != PuzzleCanvas.hashString(strings[17]) - clock)
      return;
    canvas.direction = 3;
  }

  /**
   * Refills the countdown to 1800 ticks after its key check.
   */
  static void resetTimer(PuzzleCanvas canvas)
  {
    if (key10 != PuzzleCanvas.hashString(strings[10]) - clock)
      return;
    canvas.timeLeft = 1800;
  }

  /**
   * Returns the cursor column, or 0 when the key check fails.
   */
  static int getCursorCol(PuzzleCanvas canvas)
  {
    if (key12 != PuzzleCanvas.hashString(strings[12]) - clock)
      return 0;
    return canvas.cursorCol;
  }

  /**
   * Returns the cursor row, or 0 when the key check fails.
   */
  static int getCursorRow(PuzzleCanvas canvas)
  {
    if (key11 != PuzzleCanvas.hashString(strings[11]) - clock)
      return 0;
    return canvas.cursorRow;
  }

  /**
   * Runs settleBlocks on the given canvas after its own key check; settleBlocks then makes a key
   * check of its own.
   */
  static void runSettle(PuzzleCanvas canvas)
  {
    if (key3 != PuzzleCanvas.hashString(strings[3]) - clock)
      return;
    canvas.settleBlocks();
  }

  /**
   * Moves the cursor to another column after its key check.
   */
  static void setCursorCol(PuzzleCanvas canvas, int col)
  {
    if (key5 != PuzzleCanvas.hashString(strings[5]) - clock)
      return;
    canvas.cursorCol = col;
  }

  /**
   * Moves the cursor to another row after its key check.
   */
  static void setCursorRow(PuzzleCanvas canvas, int row)
  {
    if (key15 != PuzzleCanvas.hashString(strings[15]) - clock)
      return;
    canvas.cursorRow = row;
  }

  /**
   * Decides whether the stage is won: it counts blocks other than 0 and 7 and returns as soon as a
   * second one is found. With none left it marks the stage cleared, opens the next one, refills
   * lives and advances level, then either ends the trial after the final stage or adds a time
   * bonus and starts the next level. A single remaining block leaves everything as it is.
   */
  static void checkStageClear(PuzzleCanvas canvas)
  {
    if (key5 != PuzzleCanvas.hashString(strings[5]) - clock)
      return;
    int stars = 0;
    for (int row = 0; row < canvas.grid.length; row++)
      for (int col = 0; col < canvas.grid[0].length; col++)
        if ((canvas.grid[row][col] != 0) && (canvas.grid[row][col] != 7))
        {
          stars++;
          if (stars <= 1)
            continue;
          return;
        }
    if (stars == 0)
    {
      canvas.stageUnlocked[(canvas.level - 1)] = 2;
      // level is still 1-based here, so stageUnlocked[level] is the next stage; it opens only
      // while level is below stageCount-2, that is below 19, and only if that stage is not already
      // cleared.
      if ((canvas.level < canvas.stageCount - 2) && (canvas.stageUnlocked[canvas.level] < 2))
        canvas.stageUnlocked[canvas.level] = 1;
      canvas.lives = 3;
      canvas.level += 1;
      if (canvas.level == canvas.stageCount)
      {
        // Clearing stage 20 makes level 21, equal to stageCount: progress is saved and screen 50
        // shows the end-of-trial text.
        canvas.saveRecords();
        canvas.screen = 50;
        return;
      }
      // The bonus is a tenth of the remaining ticks: 1234 left adds 123.
      canvas.score += canvas.timeLeft / 10;
      canvas.startLevelThread();
      canvas.timeLeft = 1800;
    }
  }

  /**
   * RC4 key schedule: fills the state with 0..255, swaps each entry with one chosen by a running
   * sum of state and key bytes, and resets both stream indices. The state holds signed bytes, but
   * every sum is masked with 0xFF, which gives the same indices as unsigned arithmetic mod 256.
   */
  private void cipherInit(byte[] keyBytes)
  {
    for (int i = 0; i < 256; i++)
      this.rcSbox[i] = ((byte)i);
    int j = 0;
    for (int i = 0; i < 256; i++)
    {
      j = j + this.rcSbox[i] + keyBytes[(i % keyBytes.length)] & 0xFF;
      byte b = this.rcSbox[i];
      this.rcSbox[i] = this.rcSbox[j];
      this.rcSbox[j] = b;
    }
    this.rcJ = (this.rcI = 0);
  }

  /**
   * Hashes the default-charset bytes of a string from last to first: it starts at 147 and for each
   * byte multiplies by 147 and XORs in the signed byte, wrapping on int overflow. Example: the
   * single byte 1 gives 147*147 ^ 1 = 21609 ^ 1 = 21608.
   */
  private static final int hashString(String paramString)
  {
    byte[] arrayOfByte = paramString.getBytes();
    int i = 147;
    try
    {
      for (int j = arrayOfByte.length; j > 0; j--)
        i = i * 147 ^ arrayOfByte[j - 1];
    }
    catch (Exception localException)
    {
    }
    return i;
  }

  /**
   * Returns system time once started is at least 1, and 0 during startup.
   */
  public static long currentMillis()
  {
    if (started >= 1)
      return System.currentTimeMillis();
    return 0L;
  }

  /**
   * Opens a resource through the given class, or through String's class with a leading slash added
   * when cls is null; during startup it returns null.
   */
  public static InputStream openResource(Class cls, String name)
  {
    if (started >= 1)
    {
      if (cls != null)
        return cls.getResourceAsStream(name);
      if (!name.startsWith("/"))
        name = "/" + name;
      return "".getClass().getResourceAsStream(name);
    }
    return null;
  }

  /**
   * Turns each character into (c - 1) XOR its index, the subtraction applied first. Example: 'A'
   * (65) at index 2 becomes 64 ^ 2 = 66, which is 'B'.
   */
  private String decodeText(String paramString)
  {
    char[] arrayOfChar = new char[paramString.length()];
    paramString.getChars(0, paramString.length(), arrayOfChar, 0);
    int c = 0;
    for (int i = 0; i < arrayOfChar.length; i++)
      arrayOfChar[i] = ((char)(arrayOfChar[i] - 1 ^ c++));
    return new String(arrayOfChar);
  }

  /**
   * RC4 keystream: for each byte it advances i, adds the state at i to j, swaps those two entries
   * and XORs the input with the state at their sum, all mod 256. i and j are saved back, so
   * successive calls continue one keystream; with equal offsets input and output can be the same
   * array, since each byte is read before it is written.
   */
  private void cipherBlock(byte[] input, int inputOffset, byte[] output, int outputOffset, int length)
  {
    int i = this.rcI;
    int j = this.rcJ;
    for (int k = 0; k < length; k++)
    {
      i = i + 1 & 0xFF;
      j = j + this.rcSbox[i] & 0xFF;
      byte swap = this.rcSbox[i];
      this.rcSbox[i] = this.rcSbox[j];
      this.rcSbox[j] = swap;
      byte keyByte = this.rcSbox[(this.rcSbox[i] + this.rcSbox[j] & 0xFF)];
      output[(outputOffset + k)] = ((byte)(input[(inputOffset + k)] ^ keyByte));
    }
    this.rcI = i;
    this.rcJ = j;
  }

  /**
   * Starts a new SHA-1 computation: the five standard initial words, zero length and buffered
   * count, and a fresh 64-byte block and 80-word schedule, both of which finishDigest releases.
   */
  private final void resetDigest()
  {
    this.digestH0 = 1732584193;
    this.digestH1 = -271733879;
    this.digestH2 = -1732584194;
    this.digestH3 = 271733878;
    this.digestH4 = -1009589776;
    this.digestLength = 0L;
    this.digestBuffered = 0;
    this.digestBlock = new byte[64];
    this.digestWords = new int[80];
  }

  /**
   * Stores value big-endian: 0x01020304 becomes the bytes 01 02 03 04.
   */
  private static void writeInt32(byte[] buffer, int offset, int value)
  {
    buffer[offset] = ((byte)(value >>> 24));
    buffer[(offset + 1)] = ((byte)(value >>> 16));
    buffer[(offset + 2)] = ((byte)(value >>> 8));
    buffer[(offset + 3)] = ((byte)value);
  }

  /**
   * SHA-1 compression of the 64-byte block at the given offset: it loads 16 big-endian words,
   * expands them to 80 with a one-bit left rotation, runs four 20-step rounds with their mixing
   * functions and constants, and adds the result into the five state words. It also adds 512 bits
   * to the message length that finishDigest puts into the padding.
   */
  private void processBlock(byte[] paramArrayOfByte, int paramInt)
  {
    int[] w = this.digestWords;
    int i = 0; int j = paramInt;
    int temp;
    // Only the first byte of each word is left unmasked, because shifting it left by 24 pushes its
    // sign bits out of the int.
    for (; i < 16; j += 4)
    {
      w[i] = ((paramArrayOfByte[j] << 24) | ((paramArrayOfByte[(j + 1)] & 0xFF) << 16) | ((paramArrayOfByte[(j + 2)] & 0xFF) << 8) | (paramArrayOfByte[(j + 3)] & 0xFF));
      i++;
    }
    for (j = 16; j < 80; j++)
    {
      temp = w[(j - 3)] ^ w[(j - 8)] ^ w[(j - 14)] ^ w[(j - 16)];
      w[j] = (temp << 1 | temp >>> 31);
    }
    int a = this.digestH0;
    int b = this.digestH1;
    int c = this.digestH2;
    int d = this.digestH3;
    int e = this.digestH4;
    for (j = 0; j < 20; j++)
    {
      temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[j] + 1518500249;
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = temp;
    }
    for (; j < 40; j++)
    {
      temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[j] + 1859775393;
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = temp;
    }
    for (; j < 60; j++)
    {
      temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[j] - 1894007588;
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = temp;
    }
    for (; j < 80; j++)
    {
      temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[j] - 899497514;
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = temp;
    }
    this.digestH0 += a;
    this.digestH1 += b;
    this.digestH2 += c;
    this.digestH3 += d;
    this.digestH4 += e;
    this.digestLength += 512L;
  }

  /**
   * Pads and compresses the last block, then writes the 20-byte digest big-endian at the offset.
   * Padding is 0x80, zeros up to byte 56 and the 64-bit bit length; with 56 or more bytes already
   * buffered the padding needs an extra block. Example: 10 buffered bytes after one full block
   * give 512 + 80 = 592 bits. The block and schedule are then set to null, so a second call only
   * writes the same digest again.
   */
  private final void finishDigest(byte[] paramArrayOfByte, int paramInt)
  {
    byte[] arrayOfByte = this.digestBlock;
    if (arrayOfByte != null)
    {
      int i = this.digestBuffered;
      long l = this.digestLength + (i << 3);
      arrayOfByte[(i++)] = -128;
      if (i > 56)
      {
        while (i < 64)
          arrayOfByte[(i++)] = 0;
        processBlock(arrayOfByte, 0);
        i = 0;
      }
      while (i < 56)
        arrayOfByte[(i++)] = 0;
      writeInt32(arrayOfByte, 56, (int)(l >> 32));
      writeInt32(arrayOfByte, 60, (int)l);
      processBlock(arrayOfByte, 0);
      this.digestBlock = null;
      this.digestWords = null;
    }
    writeInt32(paramArrayOfByte, paramInt, this.digestH0);
    writeInt32(paramArrayOfByte, paramInt + 4, this.digestH1);
    writeInt32(paramArrayOfByte, paramInt + 8, this.digestH2);
    writeInt32(paramArrayOfByte, paramInt + 12, this.digestH3);
    writeInt32(paramArrayOfByte, paramInt + 16, this.digestH4);
  }

  /**
   * Finishes the running digest into a new 20-byte array.
   */
  private final byte[] digest()
  {
    byte[] arrayOfByte = new byte[20];
    finishDigest(arrayOfByte, 0);
    return arrayOfByte;
  }

  /**
   * Feeds bytes into the digest: it tops up a partly filled block first, compresses whole 64-byte
   * blocks straight from the input, and buffers what is left. Example: with 10 bytes buffered, 130
   * new bytes fill the block with 54, compress 64 directly and leave 12 buffered.
   */
  private final void updateDigest(byte[] paramArrayOfByte, int offset, int length)
  {
    if (this.digestBuffered > 0)
    {
      int space = 64 - this.digestBuffered;
      if (length >= space)
      {
        System.arraycopy(paramArrayOfByte, offset, this.digestBlock, this.digestBuffered, space);
        processBlock(this.digestBlock, 0);
        this.digestBuffered = 0;
        offset += space;
        length -= space;
      }
    }
    for (; length >= 64; length -= 64)
    {
      processBlock(paramArrayOfByte, offset);
      offset += 64;
    }
    System.arraycopy(paramArrayOfByte, offset, this.digestBlock, this.digestBuffered, length);
    this.digestBuffered += length;
  }

  /**
   * Returns the display's current screen once started is at least 1; null during startup or when
   * nothing is current.
   */
  public static Displayable currentDisplayable()
  {
    return Display.getDisplay(midletRef).getCurrent() == null ? null : started < 1 ? null : Display.getDisplay(midletRef).getCurrent();
  }

  /**
   * Ends the startup phase for every instance at once, since started is static.
   */
  private void markReady()
  {
    started += 1;
  }

  /**
   * Reads four bytes big-endian, masking each one so its sign bits do not spread into the result.
   */
  private static int readInt32(byte[] b, int i) {
    return (b[i] & 0xFF) << 24 | (b[(i + 1)] & 0xFF) << 16 | (b[(i + 2)] & 0xFF) << 8 | b[(i + 3)] & 0xFF;
  }

  /**
   * Decrypts and checks a tagged block. Byte 0 must be the tag, bytes 1 to 7 are hashed with the
   * key by SHA-1 into the RC4 key, and the rest is ciphertext. The plaintext starts with a length
   * int and a marker int that must be -1 and ends with a SHA-1 of the first 8 block bytes plus all
   * plaintext before it. The body between them goes into an array of the stated length; a short or
   * untagged block, a digest mismatch or another marker throws IllegalArgumentException.
   */
  private byte[] decryptPayload(byte[] key, byte[] data) {
    int i = data.length;
    if ((i < 36) || (data[0] != this.payloadTag)) {
      throw new IllegalArgumentException();
    }
    resetDigest();
    updateDigest(data, 1, 7);
    updateDigest(key, 0, key.length);
    cipherInit(digest());
    // For the 942-byte block the plaintext is 934 bytes: 8 of header, 906 of body and 20 of
    // digest.
    byte[] plain = new byte[i - 8];
    cipherBlock(data, 8, plain, 0, i - 8);
    resetDigest();
    updateDigest(data, 0, 8);
    updateDigest(plain, 0, i - 28);
    byte[] check = digest();
    for (int j = 0; j < 20; j++) {
      if (check[j] != plain[(i - 28 + j)]) {
        throw new IllegalArgumentException();
      }
    }
    int k = readInt32(plain, 0);
    int m = readInt32(plain, 4);
    // A stated length shorter than the body makes the copy throw, and a longer one leaves zeros at
    // the end of the result.
    byte[] result = new byte[k];
    if (m == -1) {
      System.arraycopy(plain, 8, result, 0, i - 36);
      return result;
    }
    throw new IllegalArgumentException();
  }

  /**
   * Builds a 16-byte key from the first 8 bytes of each of two decoded texts and decrypts the
   * static block; any failure gives null.
   */
  private byte[] loadPayload()
  {
    try
    {
      byte[] key = new byte[16];
      System.arraycopy(decodeText("b8ah3676").getBytes(), 0, key, 0, 8);
      System.arraycopy(decodeText("1:7b5=4@").getBytes(), 0, key, 8, 8);
      byte[] result = decryptPayload(key, payload);
      return result;
    }
    catch (Exception localException) {
    }
    return null;
  }

  /**
   * Unpacks the decrypted block: its first 80 bytes become 20 decimal strings, one per big-endian
   * int, and the remaining bytes are decoded as the startup image. The block is released
   * afterwards. Any failure, including a null result from loadPayload, makes the MIDlet destroy
   * itself.
   */
  private void loadStrings()
  {
    try
    {
      payload = loadPayload();
      int j = 0;
      for (int i = 0; i < strings.length; i++)
      {
        // Example: an int of 255 becomes the string "255".
        strings[i] = new StringBuffer().append("").append(readInt32(payload, j)).toString();
        j += 4;
      }
      this.splashImage = Image.createImage(payload, 80, payload.length - 80);
      payload = null;
      if (this.splashImage == null)
        midletRef.notifyDestroyed();
    }
    catch (Exception localException)
    {
      payload = null;
      midletRef.notifyDestroyed();
    }
  }

  /**
   * Hands over to the MIDlet by calling its initialize and then resumeApp; midletRef has to be an
   * MStarMidlet for the casts to succeed.
   */
  public void startGame()
    throws Exception
  {
    ((MStarMidlet)midletRef).initialize();
    ((MStarMidlet)midletRef).resumeApp();
  }

  /**
   * Empty per-frame hook, called by the startup loop before each repaint.
   */
  private void tick()
  {
  }

  /**
   * Builds the startup canvas: 64 ms frames up to 2048 ms, clock reset to 0, then the string table
   * and image are decrypted and this canvas is made the current screen. The thread that runs the
   * startup loop is started separately, through startThread.
   */
  public PuzzleCanvas(MIDlet paramMIDlet, int paramInt)
  {
    this.frameMillis = 64;
    this.maxMillis = 2048L;
    clock = 0L;
    midletRef = paramMIDlet;
    loadStrings();
    Display.getDisplay(midletRef).setCurrent(this);
  }

  /**
   * Runs run() on a new thread; for the startup instance that is the startup loop.
   */
  public void startThread()
  {
    new Thread(this).start();
  }

  /**
   * True when key1 differs from hashString(strings[1]) - clock, the same condition that makes the
   * guarded methods return early.
   */
  public static boolean isKey1Valid()
  {
    return key1 != PuzzleCanvas.hashString(strings[1]) - clock;
  }

  /**
   * True when key14 differs from hashString(strings[14]) - clock, the same condition that makes
   * playMusic return early.
   */
  public static boolean isKey14Valid()
  {
    return key14 != PuzzleCanvas.hashString(strings[14]) - clock;
  }

  /**
   * True when key19 differs from hashString(strings[19]) - clock; no other method here checks
   * key19.
   */
  public static boolean isKey19Valid()
  {
    return key19 != PuzzleCanvas.hashString(strings[19]) - clock;
  }
}
