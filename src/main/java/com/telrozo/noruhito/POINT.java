/*
 * Holds an x and y float pair, both starting at zero.
 */
package com.telrozo.noruhito;

class POINT {
	float y = 0.0f;
	float x = 0.0f;
	//コンストラクタ
	POINT()
	{
		y = 0.0f;
		x = 0.0f;
	}
}//POINT
