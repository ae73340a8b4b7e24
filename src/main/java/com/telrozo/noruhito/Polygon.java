/*
 * Keeps one node of a scene hierarchy: each Polygon has a parent link, up to 100 child links, a
 * local matrix relative to its parent and a world matrix derived from it. setPos and getPos move a
 * polygon and read its position as seen from another polygon, Center, by combining matrices
 * through OpGL. AddRotate appends a rotation to the local matrix. createVertex builds an
 * eight-point outline from a width and height, and copy takes another polygon's state into this
 * one.
 */
package com.telrozo.noruhito;

class Polygon {
	Polygon lpParent = null;			// 親ポリゴンへのポインタ
	Polygon lpChild[];			// 子ポリゴンへのポインタの配列
	int ChildCount;				// 子ポリゴンの数
	float worldMatrix[] = new float[16];			// ワールド行列
	float localMatrix[] = new float[16];			// ローカル行列（親からの相対座標行列）
	float vertex[][];		// 頂点座標配列
	float x,y;
	float vecx,vecy;
	float width,height;			// 幅と高さ
	float backx,backy;
	int type;				// 種類のフラグ
	int mode;				// 状態の変数
	//--------------------------------------
	// コンストラクタ
	//--------------------------------------
	Polygon() {
		lpParent = null;
		lpChild = new Polygon[100];
		ChildCount = 0;
		// Both matrices start as identity, so a new polygon sits at the origin with no rotation
		// until setPos or AddRotate change it.
		OpGL.LoadIdentity(worldMatrix);
		OpGL.LoadIdentity(localMatrix);
		// Nine rows of three are allocated, but createVertex and copy only use rows 0 to 7, and
		// only their x and y.
		vertex = new float[9][3];
		vecy = vecx = y = x = 0.0f;
		type = 0;
		mode = 0;
	}
	//-----------------------
	// 頂点を設定する
	//-----------------------
	void createVertex(float w,float h) {
		width = w;
		height = h;
		// The outline reaches one unit past each half-size edge and cuts each corner by two units,
		// giving an octagon; the final loop lifts it by the half height. Example: w=10 and h=8
		// give halves 5 and 4, so vertex 1 starts at (-4,-5) and is shifted to (-4,-1), and the
		// top edge lands at y 9. The result spans y from -1 to height+1 and x from -6 to 6.
		w = w / 2.0f;
		h = h / 2.0f;
	    vertex[0][0] = -w-1.0f; vertex[0][1] = -h-1.0f+2.0f;
		vertex[1][0] = -w-1.0f+2.0f; vertex[1][1] = -h-1.0f;
		vertex[2][0] = +w+1.0f-2.0f; vertex[2][1] = -h-1.0f;
		vertex[3][0] = +w+1.0f; vertex[3][1] = -h-1.0f+2.0f;
		vertex[4][0] = +w+1.0f; vertex[4][1] = +h+1.0f-2.0f;
		vertex[5][0] = +w+1.0f-2.0f; vertex[5][1] = +h+1.0f;
		vertex[6][0] = -w-1.0f+2.0f; vertex[6][1] = +h+1.0f;
		vertex[7][0] = -w-1.0f; vertex[7][1] = +h+1.0f-2.0f;
		for(int i = 0;i < 8;i ++)
        	vertex[i][1] += h;
	}//createVertex
	//--------------------------------------	
	//ポリゴンコピー
	//--------------------------------------	
	void copy(Polygon p) {
		lpParent = p.lpParent;
		// A fresh child array is made, but its entries are the same Polygon objects as in p, so
		// both polygons share their children.
		lpChild = new Polygon[100];
		ChildCount = p.ChildCount;
		for(int i = 0;i < 100 && i < ChildCount;i ++)
			lpChild[i] = p.lpChild[i];
		for(int i = 0;i < 16;i ++) {
				worldMatrix[i] = p.worldMatrix[i];
				localMatrix[i] = p.localMatrix[i];
		}//for
		for(int i = 0;i < 8;i ++) {
			for(int j = 0;j < 2;j ++)
					vertex[i][j] = p.vertex[i][j];
		}//for
		width = p.width;height = p.height;
		x = p.x;y = p.y;
		vecx = p.vecx;vecy = p.vecy;
		type = p.type;
		mode = p.mode;
	}//copy
	//--------------------------------------
	// Center から (x,y,z)へ移動
	//--------------------------------------
	void setPos(Polygon Center,float x,float y,float z) {
		float tmpMatrix1[] = new float[16];
		float tmpMatrix2[] = new float[16];
		float tmpMatrix3[] = new float[16];
		OpGL.LoadIdentity(tmpMatrix1);
		// Elements 12 to 14 hold the translation, so this matrix is a pure move by (x,y,z).
		tmpMatrix1[12] = x;
		tmpMatrix1[13] = y;
		tmpMatrix1[14] = z;
		// The move is taken relative to Center's world frame, or to the world itself when Center
		// is null.
		if (Center != null){
			for(int i = 0;i < 16;i ++)
				tmpMatrix3[i] = Center.worldMatrix[i];
		}else OpGL.LoadIdentity(tmpMatrix3);
		OpGL.MultMatrix(tmpMatrix1,tmpMatrix1,tmpMatrix3);
		if(lpParent != null) {
			// Combining with the parent's inverse world matrix turns the target into coordinates
			// relative to the parent, which is what localMatrix stores.
			OpGL.InverseMatrix(tmpMatrix2,lpParent.worldMatrix);
		}else OpGL.LoadIdentity(tmpMatrix2);
		OpGL.MultMatrix(tmpMatrix1,tmpMatrix1,tmpMatrix2);
		//ローカル行列へ代入
		localMatrix[12] = tmpMatrix1[12];
		localMatrix[13] = tmpMatrix1[13];
		localMatrix[14] = tmpMatrix1[14];
		//ワールド行列の算出
		if(lpParent != null) {
			OpGL.MultMatrix(worldMatrix,localMatrix,lpParent.worldMatrix);
		}else {
			OpGL.LoadIdentity(tmpMatrix1);
			OpGL.MultMatrix(worldMatrix,localMatrix,tmpMatrix1);
		}//if
	}//setPos
	//--------------------------------------
	// Center から見た座標を取得
	//--------------------------------------
	void getPos(Polygon Center,float[] pos) {
		float tmpMatrix1[] = new float[16];
		float tmpMatrix2[] = new float[16];
		
		//Center から見た位置を求める
		if(Center != null) {
			// Center's inverse world matrix expresses the result in Center's frame; a null Center
			// uses the inverse of identity, which is identity.
			OpGL.InverseMatrix(tmpMatrix1,Center.worldMatrix);
        }else {
        	OpGL.LoadIdentity(tmpMatrix1);
        	OpGL.InverseMatrix(tmpMatrix1,tmpMatrix1);
        }//if
        OpGL.MultMatrix(tmpMatrix2,localMatrix,tmpMatrix1);
        if(lpParent != null) {
			OpGL.MultMatrix(tmpMatrix2,tmpMatrix2,lpParent.worldMatrix);
        }else{
        	OpGL.LoadIdentity(tmpMatrix1);
        	OpGL.MultMatrix(tmpMatrix2,tmpMatrix2,tmpMatrix1);
        }//if
        //算出した頂点ベクトルを取出す
        pos[0] = tmpMatrix2[12];
        pos[1] = tmpMatrix2[13];
        pos[2] = tmpMatrix2[14];
	}//getPos
	//--------------------------------------
	// ローカル行列に回転を追加する
	// type: 0=x軸, 1=y軸, 2=z軸
	//--------------------------------------
	void AddRotate(Polygon Center,int type,float ang) {
		float tmpMatrix1[] = new float[16];
		// Converts degrees to radians, since 6.2831... is two pi; ang 90 gives about 1.5708, so
		// cos is 0 and sin is 1.
		double tmpAng = 6.283185307179586 * ang / 360.0;
		OpGL.LoadIdentity(tmpMatrix1);
		//----------------------
	    // 回転行列を設定
	    if(type == 0) {
	    	tmpMatrix1[5] = (float)Math.cos(tmpAng);
	    	tmpMatrix1[6] = (float)Math.sin(tmpAng);
	    	tmpMatrix1[9] = (float)(-Math.sin(tmpAng));
	    	tmpMatrix1[10]= (float)Math.cos(tmpAng);
	    }//if
	    if(type == 1) {
	    	tmpMatrix1[0] = (float)Math.cos(tmpAng);
	    	tmpMatrix1[2] = (float)(-Math.sin(tmpAng));
	    	tmpMatrix1[8] = (float)(Math.sin(tmpAng));
	    	tmpMatrix1[10]= (float)Math.cos(tmpAng);
	    }//if
	    if(type == 2) {
	    	tmpMatrix1[0] = (float)Math.cos(tmpAng);
	    	tmpMatrix1[1] = (float)(Math.sin(tmpAng));
	    	tmpMatrix1[4] = (float)(-Math.sin(tmpAng));
	    	tmpMatrix1[5] = (float)Math.cos(tmpAng);
	    }//if
        //既存のローカル行列に加算
        OpGL.MultMatrix(localMatrix,localMatrix ,tmpMatrix1);
        //ワールド行列からローカル行列へ変換
        if(Center != null) {
			OpGL.InverseMatrix(tmpMatrix1,Center.worldMatrix);
        }else {
        	OpGL.LoadIdentity(tmpMatrix1);
        	OpGL.InverseMatrix(tmpMatrix1,tmpMatrix1);
        }//if
        //ワールド行列の算出
        OpGL.MultMatrix(worldMatrix,tmpMatrix1,localMatrix);
	}//AddRotate
}//Polygon
