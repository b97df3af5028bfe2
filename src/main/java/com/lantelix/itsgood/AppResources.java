/*
 * Holds the integer IDs that code uses to refer to the application's resources, as constants
 * grouped in one nested class. The values form one ascending block, and each field is exactly one
 * more than the field before it. The fields are ordered by the text of their names, not by their
 * numeric suffixes. The class holds no state and runs nothing at startup: callers read a constant
 * and pass it to whatever API looks the resource up.
 */
package com.lantelix.itsgood;

/**
 * Generated resource IDs of the application.
 */
public final class AppResources {

  /**
   * Each field here is a static final int with a literal value, so javac treats it as a
   * compile-time constant and copies it into every class that reads it. A changed value therefore
   * only reaches callers that are recompiled.
   */
  public static final class ResourceIds {
    /**
     * The block starts here, and each following field adds exactly one. The 329 fields therefore
     * run from this value to one 328 higher, and no two fields share a value, so one int names one
     * entry.
     */
    public static final int a01 = 2131034112;
    public static final int a02 = 2131034113;
    public static final int a03 = 2131034114;
    public static final int a04 = 2131034115;
    public static final int a05 = 2131034116;
    public static final int a06 = 2131034117;
    public static final int a07 = 2131034118;
    /**
     * Prefix groups follow one another with no gap: a07 is 2131034118 and b01 is 2131034119, so no
     * value is left unused between groups.
     */
    public static final int b01 = 2131034119;
    public static final int b02 = 2131034120;
    public static final int b03 = 2131034121;
    public static final int b04 = 2131034122;
    public static final int b05 = 2131034123;
    public static final int b06 = 2131034124;
    public static final int b07 = 2131034125;
    public static final int b08 = 2131034126;
    public static final int b09 = 2131034127;
    public static final int b10 = 2131034128;
    public static final int b11 = 2131034129;
    public static final int b12 = 2131034130;
    public static final int b13 = 2131034131;
    public static final int b14 = 2131034132;
    public static final int b15 = 2131034133;
    public static final int b16 = 2131034134;
    public static final int b17 = 2131034135;
    public static final int b18 = 2131034136;
    public static final int b19 = 2131034137;
    public static final int b20 = 2131034138;
    public static final int b21 = 2131034139;
    public static final int b22 = 2131034140;
    public static final int b23 = 2131034141;
    public static final int b24 = 2131034142;
    public static final int b25 = 2131034143;
    public static final int b26 = 2131034144;
    /**
     * cam_collapse and cam_expand do not follow the letter-and-digits naming, but they still sit
     * in the sequence at their text-order place, between the b and d groups.
     */
    public static final int cam_collapse = 2131034145;
    public static final int cam_expand = 2131034146;
    public static final int d01 = 2131034147;
    public static final int d02 = 2131034148;
    public static final int d03 = 2131034149;
    public static final int d04 = 2131034150;
    public static final int d05 = 2131034151;
    public static final int d06 = 2131034152;
    public static final int d07 = 2131034153;
    public static final int d08 = 2131034154;
    public static final int d09 = 2131034155;
    public static final int d10 = 2131034156;
    public static final int d11 = 2131034157;
    public static final int d12 = 2131034158;
    public static final int d13 = 2131034159;
    public static final int d14 = 2131034160;
    public static final int d15 = 2131034161;
    public static final int d16 = 2131034162;
    public static final int d17 = 2131034163;
    public static final int d18 = 2131034164;
    public static final int d19 = 2131034165;
    public static final int d20 = 2131034166;
    public static final int d21 = 2131034167;
    public static final int d22 = 2131034168;
    public static final int d23 = 2131034169;
    public static final int d24 = 2131034170;
    public static final int d25 = 2131034171;
    public static final int d26 = 2131034172;
    public static final int d27 = 2131034173;
    public static final int d28 = 2131034174;
    public static final int d29 = 2131034175;
    /**
     * e1001 comes before e101 because names are compared as text, character by character, and
     * after the shared "e10" the '0' sorts before '1'. A suffix therefore tells nothing about a
     * field's value: e1001 is 2131034176, while e101 is 2131034180.
     */
    public static final int e1001 = 2131034176;
    public static final int e1002 = 2131034177;
    public static final int e1003 = 2131034178;
    public static final int e1004 = 2131034179;
    public static final int e101 = 2131034180;
    public static final int e102 = 2131034181;
    public static final int e103 = 2131034182;
    public static final int e104 = 2131034183;
    public static final int e105 = 2131034184;
    public static final int e106 = 2131034185;
    public static final int e107 = 2131034186;
    public static final int e108 = 2131034187;
    public static final int e109 = 2131034188;
    public static final int e110 = 2131034189;
    public static final int e111 = 2131034190;
    public static final int e112 = 2131034191;
    public static final int e113 = 2131034192;
    public static final int e114 = 2131034193;
    public static final int e115 = 2131034194;
    public static final int e116 = 2131034195;
    public static final int e117 = 2131034196;
    public static final int e118 = 2131034197;
    public static final int e119 = 2131034198;
    public static final int e120 = 2131034199;
    public static final int e121 = 2131034200;
    public static final int e122 = 2131034201;
    public static final int e123 = 2131034202;
    public static final int e124 = 2131034203;
    public static final int e125 = 2131034204;
    public static final int e126 = 2131034205;
    public static final int e127 = 2131034206;
    public static final int e128 = 2131034207;
    public static final int e129 = 2131034208;
    public static final int e130 = 2131034209;
    public static final int e131 = 2131034210;
    public static final int e132 = 2131034211;
    public static final int e133 = 2131034212;
    public static final int e134 = 2131034213;
    public static final int e135 = 2131034214;
    public static final int e136 = 2131034215;
    public static final int e137 = 2131034216;
    public static final int e138 = 2131034217;
    public static final int e139 = 2131034218;
    public static final int e140 = 2131034219;
    public static final int e141 = 2131034220;
    public static final int e142 = 2131034221;
    public static final int e143 = 2131034222;
    public static final int e144 = 2131034223;
    public static final int e145 = 2131034224;
    public static final int e146 = 2131034225;
    public static final int e147 = 2131034226;
    public static final int e148 = 2131034227;
    public static final int e149 = 2131034228;
    public static final int e150 = 2131034229;
    public static final int e151 = 2131034230;
    public static final int e152 = 2131034231;
    public static final int e153 = 2131034232;
    public static final int e154 = 2131034233;
    public static final int e155 = 2131034234;
    public static final int e156 = 2131034235;
    public static final int e157 = 2131034236;
    public static final int e158 = 2131034237;
    public static final int e159 = 2131034238;
    public static final int e160 = 2131034239;
    /**
     * The e2 entries continue directly from e160 (2131034239), so e201 is 2131034240.
     */
    public static final int e201 = 2131034240;
    public static final int e202 = 2131034241;
    public static final int e203 = 2131034242;
    public static final int e204 = 2131034243;
    public static final int e301 = 2131034244;
    public static final int e302 = 2131034245;
    public static final int e303 = 2131034246;
    public static final int e304 = 2131034247;
    public static final int e305 = 2131034248;
    public static final int e306 = 2131034249;
    public static final int e307 = 2131034250;
    public static final int e308 = 2131034251;
    public static final int e309 = 2131034252;
    public static final int e310 = 2131034253;
    public static final int e311 = 2131034254;
    public static final int e312 = 2131034255;
    public static final int e313 = 2131034256;
    public static final int e314 = 2131034257;
    public static final int e315 = 2131034258;
    public static final int e316 = 2131034259;
    public static final int e317 = 2131034260;
    public static final int e318 = 2131034261;
    public static final int e319 = 2131034262;
    public static final int e320 = 2131034263;
    public static final int e321 = 2131034264;
    public static final int e322 = 2131034265;
    public static final int e323 = 2131034266;
    public static final int e324 = 2131034267;
    public static final int e325 = 2131034268;
    public static final int e326 = 2131034269;
    public static final int e327 = 2131034270;
    public static final int e328 = 2131034271;
    public static final int e329 = 2131034272;
    public static final int e330 = 2131034273;
    public static final int e331 = 2131034274;
    public static final int e332 = 2131034275;
    public static final int e333 = 2131034276;
    public static final int e334 = 2131034277;
    public static final int e335 = 2131034278;
    public static final int e336 = 2131034279;
    public static final int e337 = 2131034280;
    public static final int e338 = 2131034281;
    public static final int e339 = 2131034282;
    public static final int e340 = 2131034283;
    public static final int e341 = 2131034284;
    public static final int e342 = 2131034285;
    public static final int e343 = 2131034286;
    public static final int e344 = 2131034287;
    public static final int e345 = 2131034288;
    public static final int e346 = 2131034289;
    public static final int e347 = 2131034290;
    public static final int e348 = 2131034291;
    public static final int e349 = 2131034292;
    public static final int e350 = 2131034293;
    public static final int e351 = 2131034294;
    public static final int e352 = 2131034295;
    public static final int e353 = 2131034296;
    public static final int e354 = 2131034297;
    public static final int e355 = 2131034298;
    public static final int e356 = 2131034299;
    public static final int e357 = 2131034300;
    public static final int e358 = 2131034301;
    public static final int e359 = 2131034302;
    public static final int e360 = 2131034303;
    public static final int e361 = 2131034304;
    public static final int e362 = 2131034305;
    public static final int e363 = 2131034306;
    public static final int e364 = 2131034307;
    public static final int e365 = 2131034308;
    /**
     * Gaps in the suffixes leave no gap in the values: e365 is 2131034308 and e401 is 2131034309.
     */
    public static final int e401 = 2131034309;
    public static final int e402 = 2131034310;
    public static final int e501 = 2131034311;
    public static final int e502 = 2131034312;
    public static final int e503 = 2131034313;
    public static final int e504 = 2131034314;
    public static final int e505 = 2131034315;
    public static final int e506 = 2131034316;
    public static final int e601 = 2131034317;
    public static final int e602 = 2131034318;
    public static final int e603 = 2131034319;
    public static final int e604 = 2131034320;
    /**
     * e801 follows e604 with the next value, even though no e7 names exist.
     */
    public static final int e801 = 2131034321;
    /**
     * ea301 sorts after e801 because, in text comparison, letters order after digits.
     */
    public static final int ea301 = 2131034322;
    public static final int ea302 = 2131034323;
    /**
     * eh entries follow the ea entries because 'h' sorts after 'a'.
     */
    public static final int eh101 = 2131034324;
    public static final int eh102 = 2131034325;
    public static final int eh103 = 2131034326;
    public static final int f01 = 2131034327;
    public static final int f02 = 2131034328;
    public static final int f03 = 2131034329;
    public static final int f04 = 2131034330;
    public static final int f05 = 2131034331;
    public static final int f06 = 2131034332;
    public static final int f07 = 2131034333;
    public static final int f08 = 2131034334;
    /**
     * f51 follows f08 with the next value; the jump in the suffix has no effect on numbering.
     */
    public static final int f51 = 2131034335;
    public static final int f52 = 2131034336;
    public static final int f53 = 2131034337;
    public static final int f54 = 2131034338;
    public static final int f55 = 2131034339;
    public static final int f56 = 2131034340;
    public static final int f57 = 2131034341;
    public static final int f58 = 2131034342;
    public static final int f59 = 2131034343;
    public static final int f60 = 2131034344;
    public static final int f61 = 2131034345;
    public static final int f62 = 2131034346;
    /**
     * f62 comes before f6201 because a name that is a prefix of another sorts first. f6201 through
     * f6204 then precede f6401.
     */
    public static final int f6201 = 2131034347;
    public static final int f6202 = 2131034348;
    public static final int f6203 = 2131034349;
    public static final int f6204 = 2131034350;
    public static final int f6401 = 2131034351;
    public static final int f6402 = 2131034352;
    public static final int f6403 = 2131034353;
    public static final int f6404 = 2131034354;
    public static final int f6405 = 2131034355;
    public static final int f6601 = 2131034356;
    public static final int f6602 = 2131034357;
    public static final int f6603 = 2131034358;
    public static final int f6801 = 2131034359;
    public static final int f6802 = 2131034360;
    public static final int f6803 = 2131034361;
    public static final int f7201 = 2131034362;
    public static final int f7202 = 2131034363;
    public static final int f7203 = 2131034364;
    public static final int f7204 = 2131034365;
    public static final int f7205 = 2131034366;
    public static final int f7401 = 2131034367;
    public static final int f7402 = 2131034368;
    public static final int f7403 = 2131034369;
    public static final int f7404 = 2131034370;
    public static final int f7405 = 2131034371;
    public static final int f7601 = 2131034372;
    public static final int f7602 = 2131034373;
    public static final int f7603 = 2131034374;
    public static final int f7801 = 2131034375;
    public static final int f7802 = 2131034376;
    public static final int f7803 = 2131034377;
    public static final int f7804 = 2131034378;
    public static final int f7805 = 2131034379;
    public static final int f8201 = 2131034380;
    public static final int f8202 = 2131034381;
    public static final int f8203 = 2131034382;
    public static final int f8401 = 2131034383;
    public static final int f8402 = 2131034384;
    public static final int f8403 = 2131034385;
    public static final int f8404 = 2131034386;
    public static final int f8405 = 2131034387;
    public static final int f8601 = 2131034388;
    public static final int f8602 = 2131034389;
    public static final int f8603 = 2131034390;
    public static final int f8801 = 2131034391;
    public static final int f8802 = 2131034392;
    public static final int f8803 = 2131034393;
    public static final int f8804 = 2131034394;
    public static final int g01 = 2131034395;
    public static final int g02 = 2131034396;
    public static final int g03 = 2131034397;
    /**
     * help falls between g03 and z01 in text order, so it takes the value between theirs.
     */
    public static final int help = 2131034398;
    public static final int z01 = 2131034399;
    public static final int z02 = 2131034400;
    public static final int z03 = 2131034401;
    public static final int z04 = 2131034402;
    public static final int z05 = 2131034403;
    public static final int z10 = 2131034404;
    /**
     * z10a sorts after z10 and before z11, which moves z11 and every later z entry up by one.
     */
    public static final int z10a = 2131034405;
    public static final int z11 = 2131034406;
    public static final int z12 = 2131034407;
    public static final int z13 = 2131034408;
    public static final int z14 = 2131034409;
    public static final int z15 = 2131034410;
    public static final int z16 = 2131034411;
    public static final int z17 = 2131034412;
    public static final int z18 = 2131034413;
    public static final int z19 = 2131034414;
    public static final int z20 = 2131034415;
    public static final int z21 = 2131034416;
    public static final int z22 = 2131034417;
    public static final int z23 = 2131034418;
    public static final int z24 = 2131034419;
    public static final int z25 = 2131034420;
    public static final int z26 = 2131034421;
    public static final int z27 = 2131034422;
    public static final int z28 = 2131034423;
    public static final int z29 = 2131034424;
    public static final int z30 = 2131034425;
    public static final int z31 = 2131034426;
    public static final int z32 = 2131034427;
    public static final int z33 = 2131034428;
    public static final int z34 = 2131034429;
    public static final int z35 = 2131034430;
    public static final int z36 = 2131034431;
    public static final int z37 = 2131034432;
    public static final int z38 = 2131034433;
    public static final int z39 = 2131034434;
    public static final int z40 = 2131034435;
    public static final int z41 = 2131034436;
    public static final int z42 = 2131034437;
    public static final int z43 = 2131034438;
    public static final int z44 = 2131034439;
    /**
     * This is the last field in the block, at 2131034440, which is 328 above a01's 2131034112.
     */
    public static final int z45 = 2131034440;

  }
}
