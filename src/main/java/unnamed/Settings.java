/*
 * Holds only public static final primitive constants, with no methods and no mutable state, so
 * there is no call order to follow and nothing shared beyond the values themselves. Every field is
 * assigned a literal, which makes each one a compile-time constant that javac copies into any
 * class that reads it. After changing a value, recompile every class that uses it, or those
 * classes keep the old number. Most fields are bytes set out in runs that count up from 0, with
 * short, int, long and one char constant mixed in. Several runs reuse the same numbers, so two
 * equal values do not imply one meaning.
 */
package unnamed;

/**
 * Constant values shared across the game.
 */
public final class Settings {

    /**
     * This run of nine values, 0 through 8, has no gaps, so the next unused number in it is 9.
     */
    public static final byte SETTING_1 = 0;
    public static final byte SETTING_2 = 1;
    public static final byte SETTING_3 = 2;
    public static final byte SETTING_4 = 3;
    public static final byte SETTING_5 = 4;
    public static final byte SETTING_6 = 5;
    public static final byte SETTING_7 = 6;
    public static final byte SETTING_8 = 7;
    public static final byte SETTING_9 = 8;

   
    /**
     * This run restarts at 0, so SETTING_10 equals SETTING_1 and SETTING_11 equals SETTING_2.
     * Using constants from both runs as case labels in one switch causes a duplicate-label compile
     * error.
     */
    public static final byte SETTING_10 = 0;
    public static final byte SETTING_11 = 1;
    public static final byte SETTING_12 = 2;

    /**
     * Continues the 0 to 2 run above without a gap, giving 0 through 6 across the two groups.
     */
    public static final byte SETTING_13 = 3;
    public static final byte SETTING_14 = 4;
    public static final byte SETTING_15 = 5;
    public static final byte SETTING_16 = 6;

    /**
     * A byte holds -128 to 127, so raising any byte constant here past 127 without widening its
     * type is a compile error rather than a silent wrap.
     */
    public static final byte SETTING_17 = 4;
    public static final byte SETTING_18 = 10;

    public static final byte SETTING_19 = 0;
    public static final byte SETTING_20 = 1;
    public static final byte SETTING_21 = 2;
    public static final byte SETTING_22 = 3;
    public static final byte SETTING_23 = 4;
    /**
     * SETTING_24 breaks the 0 to 4 sequence above with 20, leaving 5 through 19 unused in this
     * group.
     */
    public static final byte SETTING_24 = 20;

    /**
     * Declared long, so sums such as SETTING_25 + SETTING_26 are done in 64-bit arithmetic and
     * give 10000L; an int operand is widened to long first.
     */
    public static final long SETTING_25 = 4000;
    public static final long SETTING_26 = 6000;
    public static final long SETTING_27 = 1500;


    /**
     * Mixes byte and long. SETTING_28 * SETTING_29 is computed as an int (500) because byte
     * operands are promoted to int, while SETTING_30 * SETTING_31 is the long 30000L.
     */
    public static final byte SETTING_28 = 10;
    public static final byte SETTING_29 = 50;
    public static final byte SETTING_30 = 10;
    public static final long SETTING_31 = 3000;
    public static final byte SETTING_32 = 30;

    /**
     * A short -1 widened to int stays -1, but masked with 0xFFFF it becomes 65535.
     */
    public static final short SETTING_33 = 0;
    public static final short SETTING_34 = 1;
    public static final short SETTING_35 = -1;

    /**
     * SETTING_36 is 1 and SETTING_37 is 0, the reverse of the ascending order used elsewhere in
     * this file.
     */
    public static final byte SETTING_36 = 1;
    public static final byte SETTING_37 = 0;
    /**
     * SETTING_38 is the char with code 0, not the digit '0', whose code is 48.
     */
    public static final char SETTING_38 = 0;


    /**
     * SETTING_41 to SETTING_44 all hold 1, so code comparing values cannot tell these four apart.
     */
    public static final byte SETTING_39 = 9;
    public static final byte SETTING_40 = 7;
    public static final byte SETTING_41 = 1;
    public static final byte SETTING_42 = 1;
    public static final byte SETTING_43 = 1;
    public static final byte SETTING_44 = 1;
    public static final byte SETTING_45 = 0;
    /**
     * Long values: 1000L / 40L is 25L, because integer division drops any remainder.
     */
    public static final long SETTING_46 = 1000;
    public static final long SETTING_47 = 40;
    public static final byte SETTING_48 = 100;

    /**
     * Negative bytes in the order -2, -3, -1, -4, followed by a positive 5. Widening to int keeps
     * the sign, while reading them through (b & 0xFF) gives 254, 253, 255 and 252.
     */
    public static final byte SETTING_49 = -2;
    public static final byte SETTING_50 = -3;
    public static final byte SETTING_51 = -1;
    public static final byte SETTING_52 = -4;
    public static final byte SETTING_53 = 5;

    /**
     * Two short runs from 0, covering 0 to 4 and then 0 to 2, so their first three values
     * coincide.
     */
    public static final byte SETTING_54 = 0;
    public static final byte SETTING_55 = 1;
    public static final byte SETTING_56 = 2;
    public static final byte SETTING_57 = 3;
    public static final byte SETTING_58 = 4;

    public static final byte SETTING_59 = 0;
    public static final byte SETTING_60 = 1;
    public static final byte SETTING_61 = 2;


    /**
     * Holds the same values, 0 to 8, as SETTING_1 to SETTING_9.
     */
    public static final byte SETTING_62 = 0;
    public static final byte SETTING_63 = 1;
    public static final byte SETTING_64 = 2;
    public static final byte SETTING_65 = 3;
    public static final byte SETTING_66 = 4;
    public static final byte SETTING_67 = 5;
    public static final byte SETTING_68 = 6;
    public static final byte SETTING_69 = 7;
    public static final byte SETTING_70 = 8;

    public static final byte SETTING_71 = 0;
    public static final byte SETTING_72 = 1;
    public static final byte SETTING_73 = 2;
    public static final byte SETTING_74 = 3;



    /**
     * Runs 0 to 11 with no gaps, then SETTING_87 returns to 0, the same value as SETTING_75.
     */
    public static final byte SETTING_75 = 0;
    public static final byte SETTING_76 = 1;
    public static final byte SETTING_77 = 2;
    public static final byte SETTING_78 = 3;
    public static final byte SETTING_79 = 4;
    public static final byte SETTING_80 = 5;
    public static final byte SETTING_81 = 6;
    public static final byte SETTING_82 = 7;
    public static final byte SETTING_83 = 8;
    public static final byte SETTING_84 = 9;
    public static final byte SETTING_85 = 10;
    public static final byte SETTING_86 = 11;
    public static final byte SETTING_87 = 0;

    /**
     * Steps by 12: 0, 12, 24.
     */
    public static final byte SETTING_88 = 0;
    public static final byte SETTING_89 = 12;
    public static final byte SETTING_90 = 24;

    /**
     * Counts 0 to 3, then SETTING_95 jumps to 20, the same value as SETTING_24.
     */
    public static final byte SETTING_91 = 0;
    public static final byte SETTING_92 = 1;
    public static final byte SETTING_93 = 2;
    public static final byte SETTING_94 = 3;
    public static final byte SETTING_95 = 20;

    public static final byte SETTING_96 = 0;
    public static final byte SETTING_97 = 1;
    public static final byte SETTING_98 = 2;
    public static final byte SETTING_99 = 3;


    /**
     * The only value in its group and negative; read through & 0xFF it becomes 255.
     */
    public static final byte SETTING_100 = -1;


    /**
     * A dense run of 45 values, 0 through 44, with no gaps or repeats, so the next value in
     * sequence would be 45.
     */
    public static final byte SETTING_101 = 0;
    public static final byte SETTING_102 = 1;
    public static final byte SETTING_103 = 2;
    public static final byte SETTING_104 = 3;
    public static final byte SETTING_105 = 4;
    public static final byte SETTING_106 = 5;
    public static final byte SETTING_107 = 6;
    public static final byte SETTING_108 = 7;
    public static final byte SETTING_109 = 8;
    public static final byte SETTING_110 = 9;
    public static final byte SETTING_111 = 10;
    public static final byte SETTING_112 = 11;
    public static final byte SETTING_113 = 12;
    public static final byte SETTING_114 = 13;
    public static final byte SETTING_115 = 14;
    public static final byte SETTING_116 = 15;
    public static final byte SETTING_117 = 16;
    public static final byte SETTING_118 = 17;
    public static final byte SETTING_119 = 18;
    public static final byte SETTING_120 = 19;
    public static final byte SETTING_121 = 20;
    public static final byte SETTING_122 = 21;
    public static final byte SETTING_123 = 22;
    public static final byte SETTING_124 = 23;
    public static final byte SETTING_125 = 24;
    public static final byte SETTING_126 = 25;
    public static final byte SETTING_127 = 26;
    public static final byte SETTING_128 = 27;
    public static final byte SETTING_129 = 28;
    public static final byte SETTING_130 = 29;
    public static final byte SETTING_131 = 30;
    public static final byte SETTING_132 = 31;
    public static final byte SETTING_133 = 32;
    public static final byte SETTING_134 = 33;
    public static final byte SETTING_135 = 34;
    public static final byte SETTING_136 = 35;
    public static final byte SETTING_137 = 36;
    public static final byte SETTING_138 = 37;
    public static final byte SETTING_139 = 38;
    public static final byte SETTING_140 = 39;
    public static final byte SETTING_141 = 40;
    public static final byte SETTING_142 = 41;
    public static final byte SETTING_143 = 42;
    public static final byte SETTING_144 = 43;
    public static final byte SETTING_145 = 44;

    public static final byte SETTING_146 = 0;
    public static final byte SETTING_147 = 1;
    public static final byte SETTING_148 = 2;
    public static final byte SETTING_149 = 3;
    public static final byte SETTING_150 = 4;
    public static final byte SETTING_151 = 5;
    public static final byte SETTING_152 = 6;

    /**
     * SETTING_153 and SETTING_154 are both 0.
     */
    public static final byte SETTING_153 = 0;
    public static final byte SETTING_154 = 0;

    /**
     * Counts 0 to 4, then SETTING_160 returns to 0 like SETTING_155.
     */
    public static final byte SETTING_155 = 0;
    public static final byte SETTING_156 = 1;
    public static final byte SETTING_157 = 2;
    public static final byte SETTING_158 = 3;
    public static final byte SETTING_159 = 4;
    public static final byte SETTING_160 = 0;

    /**
     * SETTING_161, SETTING_162 and SETTING_165 all hold 0, between which SETTING_163 and
     * SETTING_164 hold 1 and 2.
     */
    public static final byte SETTING_161 = 0;
    public static final byte SETTING_162 = 0;
    public static final byte SETTING_163 = 1;
    public static final byte SETTING_164 = 2;
    public static final byte SETTING_165 = 0;

    /**
     * Two zeros, then 1 to 3, then two more 1s that repeat SETTING_168.
     */
    public static final byte SETTING_166 = 0;
    public static final byte SETTING_167 = 0;
    public static final byte SETTING_168 = 1;
    public static final byte SETTING_169 = 2;
    public static final byte SETTING_170 = 3;
    public static final byte SETTING_171 = 1;
    public static final byte SETTING_172 = 1;


    /**
     * Eight values, 0 through 7, with no gaps.
     */
    public static final byte SETTING_173 = 0;
    public static final byte SETTING_174 = 1;
    public static final byte SETTING_175 = 2;
    public static final byte SETTING_176 = 3;
    public static final byte SETTING_177 = 4;
    public static final byte SETTING_178 = 5;
    public static final byte SETTING_179 = 6;
    public static final byte SETTING_180 = 7;

    /**
     * SETTING_181 to SETTING_183 all hold 0, and the next three count 1 to 3.
     */
    public static final byte SETTING_181 = 0;
    public static final byte SETTING_182 = 0;
    public static final byte SETTING_183 = 0;
    public static final byte SETTING_184 = 1;
    public static final byte SETTING_185 = 2;
    public static final byte SETTING_186 = 3;


    /**
     * Counts down 2, 1, 0, then up 1, 2, 3, then ends with two 1s, so SETTING_187 equals
     * SETTING_191.
     */
    public static final byte SETTING_187 = 2;
    public static final byte SETTING_188 = 1;
    public static final byte SETTING_189 = 0;
    public static final byte SETTING_190 = 1;
    public static final byte SETTING_191 = 2;
    public static final byte SETTING_192 = 3;
    public static final byte SETTING_193 = 1;
    public static final byte SETTING_194 = 1;


    /**
     * Counts 0 to 3, then repeats 1 twice.
     */
    public static final byte SETTING_195 = 0;
    public static final byte SETTING_196 = 1;
    public static final byte SETTING_197 = 2;
    public static final byte SETTING_198 = 3;
    public static final byte SETTING_199 = 1;
    public static final byte SETTING_200 = 1;


    public static final byte SETTING_201 = 0;
    public static final byte SETTING_202 = 1;
    public static final byte SETTING_203 = 2;
    public static final byte SETTING_204 = 3;
    public static final byte SETTING_205 = 4;
    public static final byte SETTING_206 = 5;
    public static final byte SETTING_207 = 6;


    public static final byte SETTING_208 = 0;
    public static final byte SETTING_209 = 0;

    /**
     * SETTING_210 is 8, one more than the top of the 0 to 7 run that follows it, so it equals that
     * run's length.
     */
    public static final byte SETTING_210 = 8;
    public static final byte SETTING_211 = 0;
    public static final byte SETTING_212 = 1;
    public static final byte SETTING_213 = 2;
    public static final byte SETTING_214 = 3;
    public static final byte SETTING_215 = 4;
    public static final byte SETTING_216 = 5;
    public static final byte SETTING_217 = 6;
    public static final byte SETTING_218 = 7;

    /**
     * Mixes short and long. The shorts 1500, 500 and 250 are well under the short limit of 32767.
     * SETTING_220 - SETTING_219 is 1500L, computed as a long because one operand is long.
     */
    public static final short SETTING_219 = 1500;
    public static final long SETTING_220 = 3000;
    public static final long SETTING_221 = 4000;
    public static final short SETTING_222 = 500;
    public static final short SETTING_223 = 250;

    /**
     * Each hex literal has its top byte set to FF, so the int value is negative. Shifting one
     * right with >> copies the sign bit into the vacated bits, while >>> fills them with zeros.
     */
    public static final int SETTING_224 = 0xFF1BB71B;
    public static final int SETTING_225 = 0xFFD99200;
    public static final int SETTING_226 = 0xFF00AACC;
    public static final int SETTING_227 = 0xFFCCAA00;

    /**
     * SETTING_235 is 5000, which exceeds the byte range and so needs short or wider; the byte
     * values here top out at 100.
     */
    public static final byte SETTING_228 = 5;
    public static final byte SETTING_229 = 4;
    public static final byte SETTING_230 = 80;
    public static final byte SETTING_231 = 100;
    public static final byte SETTING_232 = 3;
    public static final byte SETTING_233 = 20;
    public static final short SETTING_234 = 50;
    public static final short SETTING_235 = 5000;

    public static final byte SETTING_236 = 0;
    public static final byte SETTING_237 = 1;
    public static final byte SETTING_238 = 2;
    public static final byte SETTING_239 = 3;

    /**
     * SETTING_240 and SETTING_242 are both 2.
     */
    public static final byte SETTING_240 = 2;
    public static final byte SETTING_241 = 0;
    public static final byte SETTING_242 = 2;
    public static final byte SETTING_243 = 1;


    /**
     * SETTING_244 is 3, followed by a 0 to 2 run of three values.
     */
    public static final byte SETTING_244 = 3;
    public static final byte SETTING_245 = 0;
    public static final byte SETTING_246 = 1;
    public static final byte SETTING_247 = 2;


    public static final byte SETTING_248 = 0;
    public static final byte SETTING_249 = 1;
    public static final byte SETTING_250 = 2;
    public static final byte SETTING_251 = 3;
    public static final byte SETTING_252 = 4;
    public static final byte SETTING_253 = 5;


    /**
     * Out of order: SETTING_257 is 4 and SETTING_258 is 3, so sorting by name and sorting by value
     * give different orders.
     */
    public static final byte SETTING_254 = 0;
    public static final byte SETTING_255 = 1;
    public static final byte SETTING_256 = 2;
    public static final byte SETTING_257 = 4;
    public static final byte SETTING_258 = 3;

    public static final short SETTING_259 = 1;
    public static final short SETTING_260 = 0;


    /**
     * Counts down 2, 1, 0, then holds 0 twice and 1 twice.
     */
    public static final byte SETTING_261 = 2;
    public static final byte SETTING_262 = 1;
    public static final byte SETTING_263 = 0;
    public static final byte SETTING_264 = 0;
    public static final byte SETTING_265 = 0;
    public static final byte SETTING_266 = 1;
    public static final byte SETTING_267 = 1;



    /**
     * Counts from 2 to 14, but SETTING_274 and SETTING_275 are both 8, so fourteen names cover
     * thirteen values. A switch that uses both as case labels will not compile.
     */
    public static final byte SETTING_268 = 2;
    public static final byte SETTING_269 = 3;
    public static final byte SETTING_270 = 4;
    public static final byte SETTING_271 = 5;
    public static final byte SETTING_272 = 6;
    public static final byte SETTING_273 = 7;
    public static final byte SETTING_274 = 8;
    public static final byte SETTING_275 = 8;
    public static final byte SETTING_276 = 9;
    public static final byte SETTING_277 = 10;
    public static final byte SETTING_278 = 11;
    public static final byte SETTING_279 = 12;
    public static final byte SETTING_280 = 13;
    public static final byte SETTING_281 = 14;

    /**
     * 99 lies far outside the 2 to 14 run above it.
     */
    public static final byte SETTING_282 = 99;


    /**
     * Three short runs that restart at 0: 0 to 2, 0 to 1 and 0 to 2.
     */
    public static final byte SETTING_283 = 0;
    public static final byte SETTING_284 = 1;
    public static final byte SETTING_285 = 2;
    public static final byte SETTING_286 = 0;
    public static final byte SETTING_287 = 1;
    public static final byte SETTING_288 = 0;
    public static final byte SETTING_289 = 1;
    public static final byte SETTING_290 = 2;


    /**
     * SETTING_292 (21) is exactly three times SETTING_293 (7); SETTING_291 is a short 3.
     */
    public static final short SETTING_291 = 3;
    public static final byte SETTING_292 = 21;
    public static final byte SETTING_293 = 7;

    /**
     * Counts 0 to 6, then SETTING_301 returns to 0.
     */
    public static final byte SETTING_294 = 0;
    public static final byte SETTING_295 = 1;
    public static final byte SETTING_296 = 2;
    public static final byte SETTING_297 = 3;
    public static final byte SETTING_298 = 4;
    public static final byte SETTING_299 = 5;
    public static final byte SETTING_300 = 6;
    public static final byte SETTING_301 = 0;




    /**
     * Counts 1 to 3, then 0, then the descending pair 15 and 14.
     */
    public static final byte SETTING_302 = 1;
    public static final byte SETTING_303 = 2;
    public static final byte SETTING_304 = 3;
    public static final byte SETTING_305 = 0;
    public static final byte SETTING_306 = 15;
    public static final byte SETTING_307 = 14;

    public static final byte SETTING_308 = 0;
    public static final byte SETTING_309 = 4;
    public static final byte SETTING_310 = 5;


    public static final byte SETTING_311 = 3;
    public static final byte SETTING_312 = 25;
    public static final byte SETTING_313 = 26;


    public static final byte SETTING_314 = 0;
    public static final byte SETTING_315 = 3;

    public static final byte SETTING_316 = 1;
    public static final byte SETTING_317 = 3;

    /**
     * Holds 5, 24, 23, 4, 3, 9, 5, 1, 2 in no order; SETTING_318 and SETTING_324 are both 5.
     */
    public static final byte SETTING_318 = 5;
    public static final byte SETTING_319 = 24;
    public static final byte SETTING_320 = 23;
    public static final byte SETTING_321 = 4;
    public static final byte SETTING_322 = 3;
    public static final byte SETTING_323 = 9;
    public static final byte SETTING_324 = 5;
    public static final byte SETTING_325 = 1;
    public static final byte SETTING_326 = 2;

    public static final byte SETTING_327 = 1;
    public static final byte SETTING_328 = 0;

    /**
     * Values between 0 and 6, with 1, 2 and 3 each appearing twice.
     */
    public static final byte SETTING_329 = 3;
    public static final byte SETTING_330 = 2;
    public static final byte SETTING_331 = 1;
    public static final byte SETTING_332 = 2;
    public static final byte SETTING_333 = 1;
    public static final byte SETTING_334 = 3;
    public static final byte SETTING_335 = 0;
    public static final byte SETTING_336 = 6;




    public static final long SETTING_337 = 2000;

    /**
     * A short -1 followed by 3, 2, 0 and 1.
     */
    public static final short SETTING_338 = -1;
    public static final short SETTING_339 = 3;
    public static final short SETTING_340 = 2;
    public static final short SETTING_341 = 0;
    public static final short SETTING_342 = 1;



    /**
     * SETTING_344 is a byte and SETTING_345 a short, both 4; comparing them with == widens both to
     * int and yields true.
     */
    public static final byte SETTING_343 = 50;
    public static final byte SETTING_344 = 4;
    public static final short SETTING_345 = 4;



    public static final short SETTING_346 = 0;
    public static final short SETTING_347 = 1;
    public static final short SETTING_348 = 2;
    public static final short SETTING_349 = 3;



    /**
     * SETTING_350 is 43, followed by a short run from 0 to 8 of nine values.
     */
    public static final short SETTING_350 = 43;
    public static final short SETTING_351 = 0;
    public static final short SETTING_352 = 1;
    public static final short SETTING_353 = 2;
    public static final short SETTING_354 = 3;
    public static final short SETTING_355 = 4;
    public static final short SETTING_356 = 5;
    public static final short SETTING_357 = 6;
    public static final short SETTING_358 = 7;
    public static final short SETTING_359 = 8;


    /**
     * SETTING_360 is a long 40, the same as SETTING_47; SETTING_366 and SETTING_367 are both 3.
     */
    public static final long SETTING_360 = 40;
    public static final byte SETTING_361 = 10;
    public static final byte SETTING_362 = 4;
    public static final byte SETTING_363 = 0;
    public static final byte SETTING_364 = 1;
    public static final byte SETTING_365 = 2;
    public static final byte SETTING_366 = 3;
    public static final byte SETTING_367 = 3;

    public static final byte SETTING_368 = 0;
    public static final byte SETTING_369 = 1;
    public static final byte SETTING_370 = 2;
    /**
     * Declared int while its neighbours are bytes; mixing them in arithmetic still yields an int.
     */
    public static final int SETTING_371 = 2;



    /**
     * 128 fits in a short but not in a byte, whose maximum is 127; 128 / 16 is 8.
     */
    public static final short SETTING_372 = 1;
    public static final short SETTING_373 = 128;
    public static final short SETTING_374 = 16;
    public static final short SETTING_375 = 12;

    public static final byte SETTING_376 = 4;
    public static final byte SETTING_377 = 13;
    public static final byte SETTING_378 = 8;
    public static final byte SETTING_379 = 10;
    public static final byte SETTING_380 = 14;

    public static final short SETTING_381 = 50;
    public static final int SETTING_382 = 2;


    /**
     * SETTING_383 is long, so SETTING_383 * SETTING_384 is 3750L.
     */
    public static final long SETTING_383 = 250;
    public static final int SETTING_384 = 15;

    public static final int SETTING_385 = 2;


    public static final int SETTING_386 = 0;
    public static final int SETTING_387 = 1;

    public static final byte SETTING_388 = 1;
    public static final byte SETTING_389 = 2;
    public static final byte SETTING_390 = 10;

    /**
     * A long 15000; dividing it by an int such as 1000 gives 15L, because the long operand makes
     * the division long.
     */
    public static final long SETTING_391 = 15000;
    public static final byte SETTING_392 = 5;
    public static final byte SETTING_393 = 0;
    public static final byte SETTING_394 = 8;

    public static final int SETTING_395 = 1000;
    public static final int SETTING_396 = 80;


    /**
     * SETTING_397 * SETTING_398 mixes int and long and gives 250L.
     */
    public static final int SETTING_397 = 10;
    public static final long SETTING_398 = 25;

    /**
     * SETTING_400 and SETTING_401 repeat the long values 40 and 1000 of SETTING_47 and SETTING_46.
     */
    public static final int SETTING_399 = 10;
    public static final long SETTING_400 = 40;
    public static final long SETTING_401 = 1000;

    public static final int SETTING_402 = 16;


    public static final short SETTING_403 = 15;
    public static final short SETTING_404 = 3;

    /**
     * A short 100, then the bytes 5, 0 and 80, so SETTING_408 equals SETTING_230.
     */
    public static final short SETTING_405 = 100;
    public static final byte SETTING_406 = 5;
    public static final byte SETTING_407 = 0;
    public static final byte SETTING_408 = 80;

    public static final int SETTING_409 = 1;
    public static final int SETTING_410 = 2;
    public static final int SETTING_411 = 3;

    /**
     * A byte 5, the same value as SETTING_392 and SETTING_406.
     */
    public static final byte SETTING_412 = 5;
}
