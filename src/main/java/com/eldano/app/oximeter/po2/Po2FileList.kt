package com.eldano.app.oximeter.po2

/**
 * Lê uma lista de nomes de arquivos do aparelho. Os itens trazem só os nomes,
 * separados por 0x00, sem tamanho nem código. A lista pode começar com um
 * cabeçalho — por isso o parse começa em [start].
 */
object Po2FileList {

    /** Nomes da lista; vazio se o chunk vier menor que [start]+1. */
    fun parse(bytes: ByteArray, start: Int = 1): List<String> {
        if (bytes.size <= start) return emptyList()
        val out = ArrayList<String>()
        val sb = StringBuilder()
        for (i in start until bytes.size) {
            val c = bytes[i].toInt() and 0xFF
            when (c) {
                // Runs of consecutive 0x00 never produce empty names.
                0 -> if (sb.isNotEmpty()) {
                    out.add(sb.toString()); sb.setLength(0)
                }
                in 0x20..0x7E -> sb.append(c.toChar())
            }
        }
        // Keeps the last name even without a trailing 0x00.
        if (sb.isNotEmpty()) out.add(sb.toString())
        return out
    }

    /**
     * Exames de SpO2 seguem a regra: 'O' + 14 dígitos.
     * A lista não traz tamanho nem data desses itens.
     */
    private val SPO2_NAME = Regex("^O\\d{14}$")

    /** Exames de SpO2 da lista, na ordem em que vieram. */
    fun exams(bytes: ByteArray, start: Int = 1): List<String> =
        parse(bytes, start).filter { SPO2_NAME.matches(it) }

    /**
     * A null name returns false.
     */
    fun isExamName(name: String?) = name != null && SPO2_NAME.matches(name)
}
