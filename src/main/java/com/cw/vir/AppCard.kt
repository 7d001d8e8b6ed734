package com.cw.vir

/**
 * 首页卡片模型：一张卡片由 [main] 代表，[instances] 为有序实例列表（含主体自身）。
 */
data class AppCard(val instances: List<AppInstanceInfo>, val revision: Int) {
    /** 主实例，即 [instances] 的第一个。 */
    val main: AppInstanceInfo get() = instances.first()
}
