/*
 * Models one animated balloon that rises and rocks. Each update() first swings nowDegree back and
 * forth within ±rockDegree, then moves y up by riseDistance, and reports false once the balloon
 * leaves the top edge.
 */
package com.dalnovex.goutong.model;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class BalloonObject {
	
	public Bitmap bm;
	
	public RectF rf;

	public float x;

	public float y;

	private boolean isAdd;

	public static final int steptime = 41;
	
	public float nowDegree = 0f;

	private float stepdegree;

	public boolean isAlive;

	private int riseDistance;

	private float rockDegree;

	private int rockCycle;

	public BalloonObject(int riseDistance, float rockDegree, int rockCycle,
			Bitmap bm, RectF rf) {
		super();
		this.riseDistance = riseDistance;
		this.rockDegree = rockDegree;
		this.rockCycle = rockCycle;
		this.bm = bm;
		this.x = rf.left;
		this.y = rf.top;
		this.rf = rf;
		this.isAlive = true;
		// Spreads four times rockDegree over rockCycle/steptime steps; rockCycle 820 gives 20
		// steps, so rockDegree 10 gives 2 degrees per step. The int division drops remainders.
		stepdegree = rockDegree * 4 / (rockCycle / steptime);
	}
	
	/**
	 * Hit-tests against rf as passed to the constructor; neither update nor reset changes rf.
	 */
	public boolean isInRect(int x, int y){
		return rf.contains(x, y);
	}
	
	/**
	 * Leaves isAlive and the swing direction as they were.
	 */
	public void reset(int startX, int startY, Bitmap bm){
		this.x = startX;
		this.y = startY;
		this.nowDegree = 0;
		this.bm = bm;
	}
	
	public boolean update(){
		rotate();
		return rise();
	}

	private void shake() {
		
	}

	/**
	 * Past the bound, the overshoot is reflected back: with rockDegree 10 and adding, 12 becomes
	 * 8; when subtracting, -12 becomes -8, and the direction flips.
	 */
	private void rotate() {
		if (isAdd) {
			nowDegree += stepdegree;
		}else{
			nowDegree -= stepdegree;
		}
		
		if (Math.abs(nowDegree) > rockDegree) {
			if (isAdd) {
				nowDegree = rockDegree * 2 - Math.abs(nowDegree);
			}else{
				nowDegree = -(rockDegree * 2 + nowDegree);
			}
			isAdd = !isAdd;
		}
	}
	
	private void explode(){
		//the explode aniamtion
	}

	private void destory() {
		//destory this balloon object
	}

	private void showMessage() {
		//show message tip
	}

	/**
	 * Screen y grows downward, so the balloon rises by decreasing y. Once y drops below 0, it is
	 * marked dead.
	 */
	private boolean rise() {
		y -= riseDistance;
		if (y < 0) {
			isAlive = false;
			return false;
		}
		return true;
	}
	
}
