package com.lanlevik.lab

/**
 * Блюдо для «большого экрана».
 */
class BigDish(
    val name: String,
    val price: String,        // сразу строкой «349 ₽»
    val emoji: String,
    val color: Int,           // фон плитки
    val darkText: Boolean,    // true — писать тёмным шрифтом (на светлом фоне)
)
