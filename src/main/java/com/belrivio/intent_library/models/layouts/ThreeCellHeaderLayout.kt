/*
 * Defines a three-band screen in which each band has a small header cell and an auto-sized text
 * cell, and maps all six constructor strings onto keys named after those cells. Horizontal rules
 * at y 85 and 150 divide the 200 px height into the bands.
 */
package com.belrivio.intent_library.models.layouts

/**
 * Arguments are positional strings, so swapping a header and its text still compiles but fills the
 * wrong cells.
 */
class ThreeCellHeaderLayout(header1: String, text1: String, header2: String, text2: String, header3: String,
                            text3: String
) : BELRIVIOLayout() {

    /**
     * Only header1 has an explicit y, 25, and only text3 wraps, with maxLines 0; the other cells
     * give just x 3.
     */
    override var layout: String =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<BelrivioLayout name=\"Three Cell Layout with Headers\">" +
                    "    <device width=\"1.54\" height=\"1.54\" pxx=\"200\" pxy=\"200\">" +
                        "        <screen default=\"true\" name=\"default\">" +
                            "            <staticElements>" +
                                "                <statusbar />" +
                                "                <cell x=\"3\" y=\"25\" horizontalAlignment=\"left\" fontSize=\"11pt\" name=\"header1\"></cell>" +
                                "                <cell x=\"3\" horizontalAlignment=\"left\" fontSize=\"auto\" name=\"text1\"></cell>" +
                                "                <horizontalLine y=\"85\"></horizontalLine>" +
                                "                <cell x=\"3\" horizontalAlignment=\"left\" fontSize=\"11pt\" name=\"header2\"></cell>" +
                                "                <cell x=\"3\" horizontalAlignment=\"left\" fontSize=\"auto\" name=\"text2\"></cell>" +
                                "                <horizontalLine y=\"150\"></horizontalLine>" +
                                "                <cell x=\"3\" horizontalAlignment=\"left\" fontSize=\"11pt\" name=\"header3\"></cell>" +
                                "                <cell x=\"3\" horizontalAlignment=\"left\" fontSize=\"auto\" wrapMode=\"wrap\" maxLines=\"0\" name=\"text3\"></cell>" +
                            "            </staticElements>" +
                        "        </screen>" +
                    "    </device>" +
                "</BelrivioLayout>"

    /**
     * Keys mirror the name attributes one to one, and renaming either side breaks that match.
     */
    init {
        parameters["header1"] = header1
        parameters["text1"] = text1
        parameters["header2"] = header2
        parameters["text2"] = text2
        parameters["header3"] = header3
        parameters["text3"] = text3
    }
}
