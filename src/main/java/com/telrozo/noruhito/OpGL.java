package com.telrozo.noruhito;

/**
 * 4x4 matrices as float[16], element r*4+c, translation in 12, 13, 14. A point is a row vector,
 * so a vertex matrix times the world matrix gives the vertex in the world. out may be a or b.
 */
class OpGL {
	//単位行列
	static void LoadIdentity(float[] m) {
		for(int i = 0;i < 16;i ++)
			m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
	}//LoadIdentity

	// out = a x b
	static void MultMatrix(float[] out,float[] a,float[] b) {
		float tmp[] = new float[16];
		for(int r = 0;r < 4;r ++) {
			for(int c = 0;c < 4;c ++) {
				float s = 0.0f;
				for(int k = 0;k < 4;k ++)
					s += a[r*4+k] * b[k*4+c];
				tmp[r*4+c] = s;
			}//for
		}//for
		for(int i = 0;i < 16;i ++)
			out[i] = tmp[i];
	}//MultMatrix

	// 逆行列（ガウス・ジョルダン法）
	static void InverseMatrix(float[] out,float[] m) {
		double a[] = new double[16];
		double inv[] = new double[16];
		for(int i = 0;i < 16;i ++) {
			a[i] = m[i];
			inv[i] = (i % 5 == 0) ? 1.0 : 0.0;
		}
		for(int c = 0;c < 4;c ++) {
			int piv = c;
			for(int r = c + 1;r < 4;r ++)
				if(Math.abs(a[r*4+c]) > Math.abs(a[piv*4+c])) piv = r;
			for(int k = 0;k < 4;k ++) {
				double t = a[c*4+k]; a[c*4+k] = a[piv*4+k]; a[piv*4+k] = t;
				t = inv[c*4+k]; inv[c*4+k] = inv[piv*4+k]; inv[piv*4+k] = t;
			}
			double d = a[c*4+c];
			for(int k = 0;k < 4;k ++) {
				a[c*4+k] /= d;
				inv[c*4+k] /= d;
			}
			for(int r = 0;r < 4;r ++) {
				if(r == c) continue;
				double f = a[r*4+c];
				for(int k = 0;k < 4;k ++) {
					a[r*4+k] -= f * a[c*4+k];
					inv[r*4+k] -= f * inv[c*4+k];
				}
			}
		}//for
		for(int i = 0;i < 16;i ++)
			out[i] = (float)inv[i];
	}//InverseMatrix
}//OpGL
