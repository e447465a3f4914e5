/*
 * Defines a two-band screen with a header cell and a text cell in each band, divided by a rule at
 * y 110, and stores the four strings under keys named after the cells.
 */
package com.belrivio.intent_library.models.layouts

/**
 * Parameters pair up as header1 with text1 and header2 with text2, in that order.
 */
class TwoCellHeaderLayout(header1: String, text1: String, header2: String, text2: String) : BELRIVIOLayout() {

    /**
     * No cell sets a y value, only the rule does, and only text2 wraps, with maxLines 0.
     */
    override var layout: String =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<BelrivioLayout name=\"Two Cell Layout with Header\">" +
                    "    <device width=\"1.54\" height=\"1.54\" pxx=\"200\" pxy=\"200\">" +
                        "        <screen default=\"true\" name=\"default\">" +
                            "            <staticElements>" +
                                "                <statusbar />" +
                                "                <cell x=\"3\" horizontalAlignment=\"left\" fontSize=\"11pt\" name=\"header1\"></cell>" +
                                "                <cell x=\"3\" horizontalAlignment=\"left\" fontSize=\"auto\" name=\"text1\"></cell>" +
                                "                <horizontalLine y=\"110\"></horizontalLine>" +
                                "                <cell x=\"3\" horizontalAlignment=\"left\" fontSize=\"11pt\" name=\"header2\"></cell>" +
                                "                <cell x=\"3\" horizontalAlignment=\"left\" fontSize=\"auto\" wrapMode=\"wrap\" maxLines=\"0\" name=\"text2\"></cell>" +
                            "            </staticElements>" +
                        "        </screen>" +
                    "    </device>" +
                "</BelrivioLayout>"

    /**
     * Insertion order in the map is header1, text1, header2, text2, which is the order dataJson
     * writes them.
     */
    init {
        parameters["header1"] = header1
        parameters["text1"] = text1
        parameters["header2"] = header2
        parameters["text2"] = text2
    }
}
