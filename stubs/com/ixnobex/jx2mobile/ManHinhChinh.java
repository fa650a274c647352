// Stand-in for the game's own screen, which its engine provides and which is not rebuilt here.
package com.ixnobex.jx2mobile;

public class ManHinhChinh extends android.app.Activity {}
