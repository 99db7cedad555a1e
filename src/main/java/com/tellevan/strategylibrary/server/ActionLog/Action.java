/*
 * Represents one entry of the action log: a kind from EActionTypes and, for basic tasks, the task
 * to post. The upload flag, sequence number and unit ID are plain fields with no logic here. The
 * isType methods let callers branch on the kind.
 */
package com.tellevan.strategylibrary.server.ActionLog;

import com.tellevan.strategylibrary.ai.BasicTaskToPost;

public class Action {
	public static enum EActionTypes {
		BASIC_TASK,
		START_TURN,
		END_TURN,
		GAME_OVER,
		DELETE_UNIT;
	}
	
	boolean isUploaded = false;
	int seq;
	public int unitID;
	EActionTypes type;
	
	BasicTaskToPost task;

	public Action(BasicTaskToPost task) {
		this(EActionTypes.BASIC_TASK);
		this.task = task;
	}

	public Action(EActionTypes type) {
		this.type = type;
	}
	
	
	
	/**
	 * Also requires a task, so an Action built through the type-only constructor with BASIC_TASK
	 * reports false.
	 */
	public boolean isTypeBasicTask() {
		return this.type == EActionTypes.BASIC_TASK && task != null;
	}
	
	public boolean isTypeStartTurn() {
		return this.type == EActionTypes.START_TURN;
	}
	
	public boolean isTypeEndTurn() {
		return this.type == EActionTypes.END_TURN;
	}

	public boolean isTypeDeleteUnit() {
		return this.type == EActionTypes.DELETE_UNIT;
	}

	public boolean isTypeGameOver() {
		return this.type == EActionTypes.GAME_OVER;
	}

}
