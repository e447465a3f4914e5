/*
 * Provides a fixed numeric keypad screen with ten digit buttons and an ENTER button. It sets no
 * parameters, so dataJson carries an empty layoutData object. Unlike the other layouts here, it
 * declares no statusbar.
 */
package com.belrivio.intent_library.models.layouts

class NumpadLayout : BELRIVIOLayout() {

    /**
     * Three columns start at x 5, 69 and 134 with widths 61, 62 and 61, ending at 66, 131 and 195,
     * which leaves 3 px gaps and 5 px margins on a 200 px screen. Rows start at y 5, 53, 101 and
     * 149 and are each 45 high, so the last ends at 194. ENTER spans 126 px from x 69, equal to 62
     * + 3 + 61, so it covers the second and third columns beside the 0 key. Each button's name
     * matches its label, lower-cased for enter.
     */
    override var layout: String =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<BelrivioLayout name=\"Numpad Layout\">" +
                    "    <device width=\"1.54\" height=\"1.54\" pxx=\"200\" pxy=\"200\">" +
                        "        <screen default=\"true\" name=\"default\">" +
                            "            <staticElements>" +
                                "                <button x=\"5\" y=\"5\" type=\"inverted\" horizontalAlignment=\"center\" width=\"61\" height=\"45\" name=\"7\">7</button>" +
                                "                <button x=\"69\" y=\"5\" type=\"inverted\" horizontalAlignment=\"center\" width=\"62\" height=\"45\" name=\"8\">8</button>" +
                                "                <button x=\"134\" y=\"5\" type=\"inverted\" horizontalAlignment=\"center\" width=\"61\" height=\"45\" name=\"9\">9</button>" +
                                "                <button x=\"5\" y=\"53\" type=\"inverted\" horizontalAlignment=\"center\" width=\"61\" height=\"45\" name=\"4\">4</button>" +
                                "                <button x=\"69\" y=\"53\" type=\"inverted\" horizontalAlignment=\"center\" width=\"62\" height=\"45\" name=\"5\">5</button>" +
                                "                <button x=\"134\" y=\"53\" type=\"inverted\" horizontalAlignment=\"center\" width=\"61\" height=\"45\" name=\"6\">6</button>" +
                                "                <button x=\"5\" y=\"101\" type=\"inverted\" horizontalAlignment=\"center\" width=\"61\" height=\"45\" name=\"1\">1</button>" +
                                "                <button x=\"69\" y=\"101\" type=\"inverted\" horizontalAlignment=\"center\" width=\"62\" height=\"45\" name=\"2\">2</button>" +
                                "                <button x=\"134\" y=\"101\" type=\"inverted\" horizontalAlignment=\"center\" width=\"61\" height=\"45\" name=\"3\">3</button>" +
                                "                <button x=\"5\" y=\"149\" type=\"inverted\" horizontalAlignment=\"center\" width=\"61\" height=\"45\" name=\"0\">0</button>" +
                                "                <button x=\"69\" y=\"149\" type=\"inverted\" horizontalAlignment=\"center\" width=\"126\" height=\"45\" name=\"enter\">ENTER</button>" +
                            "            </staticElements>" +
                        "        </screen>" +
                    "    </device>" +
                "</BelrivioLayout>"
}
