/*
 * Builds an error screen, a cross icon above a wrapping text cell, and stores the message under
 * the key text, which matches that cell's name.
 */
package com.belrivio.intent_library.models.layouts

class ErrorLayout(text: String) : BELRIVIOLayout() {

    /**
     * This override is what dataJson emits; the text cell is left empty in the markup, and the
     * message travels separately in layoutData.
     */
    override var layout: String =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<BelrivioLayout name=\"Error Layout\">" +
                    "    <device width=\"1.54\" height=\"1.54\" pxx=\"200\" pxy=\"200\">" +
                        "        <screen default=\"true\" name=\"default\">" +
                            "            <staticElements>" +
                                "                <statusbar/>" +
                                "                <icon horizontalAlignment=\"center\" y=\"50\" name=\"error_cross\" align=\"c\" />" +
                                "                <cell horizontalAlignment=\"center\" fontSize=\"17\" wrapMode=\"wrap\" maxLines=\"0\" name=\"text\"></cell>" +
                            "            </staticElements>" +
                        "        </screen>" +
                    "    </device>" +
                "</BelrivioLayout>"

    init {
        parameters["text"] = text
    }
}
