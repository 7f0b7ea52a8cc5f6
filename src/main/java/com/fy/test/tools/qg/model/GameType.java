/*
 * Lists the supported game kinds, each constant carrying a name string, a Chinese description, a
 * numeric typeId and a parentId.
 */
package com.fy.test.tools.qg.model;

/**
 * 游戏类型枚举
 */
public enum GameType {

    /** 抢庄牛牛 */
    ROB_NIUNIU("ROB_NIUNIU", "抢庄牛牛", 4, 1),

    /** 二八杠 */
    TWO_EIGHT("TWO_EIGHT", "二八杠", 5, 1),


    /** 牛牛 */
    NIU_NIU("NIU_NIU", "牛牛", 2, 1),

    /** 龙虎斗 */
    DRAGON_TIGER("DRAGON_TIGER", "龙虎斗", 6, 1),

    /** 扫雷 */
    MINE_SWEEP("MINE_SWEEP", "扫雷", 1, 1),

    /** 禁枪 */
    NO_GRAB("NO_GRAB", "禁枪", 3, 1),

    /** 福利 */
    WELFARE("WELFARE", "福利", 0, 1),

    /** 二人牛牛 */
    ENIU_NIU("ENIU_NIU", "二人牛牛", 8, 1),

    /** 接龙 */
    SOLITAIRE("SOLITAIRE", "接龙", 7, 1);

    /**
     * Set to the constant's own identifier at declaration, e.g. "ROB_NIUNIU".
     */
    private String name;

    private String description;

    /**
     * Distinct across constants, 0 to 8, but not in declaration order: ROB_NIUNIU has ordinal 0
     * yet typeId 4.
     */
    private int typeId;

    private int parentId;

	private GameType(String name, String description, int typeId, int parentId) {
		this.name = name;
		this.description = description;
		this.typeId = typeId;
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	/**
	 * Enum constants are single shared instances, so any setter here changes the value every
	 * holder of that constant sees.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getTypeId() {
		return typeId;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}
    
}
