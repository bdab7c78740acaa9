#!/usr/bin/env python3
"""Writes SeBook's resources into src/main/resources: the menu file m, the language files, the
sample book and the blank icon. The formats are the ones that ReaderCanvas, Book and BitReader read.

    python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
CHUNK = 16384


def save(name, data):
    """Stores a logical file as the 16384-byte pieces name0, name1, ... that BitReader joins."""
    for k in range(0, max(1, (len(data) + CHUNK - 1) // CHUNK)):
        with open(os.path.join(OUT, name + str(k)), "wb") as f:
            f.write(data[k * CHUNK:(k + 1) * CHUNK])


def png(width, height, rgb=(255, 255, 255)):
    """A blank true-colour PNG of one colour."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    rows = b"".join(b"\0" + bytes(rgb) * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def le(value, n):
    return (value & ((1 << (8 * n)) - 1)).to_bytes(n, "little")


def text(s, n=1):
    data = s.encode("ascii")
    return le(len(data), n) + data


class Bits:
    """Mirrors BitReader.readBits: a value's bits from its top bit down, each byte filled from bit 0."""
    def __init__(self):
        self.data = bytearray()
        self.count = 0

    def put(self, value, n):
        for i in range(n - 1, -1, -1):
            if self.count % 8 == 0:
                self.data.append(0)
            self.data[-1] |= ((value >> i) & 1) << (self.count % 8)
            self.count += 1

    def align(self):
        self.count = len(self.data) * 8


# ---------------------------------------------------------------------------------------------
# Strings of the menu language, by index: the item labels (item extra), node titles (node id),
# command labels (entry value) and action names (through stringIndices).
ACTIONS = ["None", "Menu", "Line up", "Line down", "Page up", "Page down", "Pixel up", "Pixel down",
           "Auto-scroll", "Search", "Search again", "Go to", "Book information", "Exit", "Redraw",
           "Clock"]
STRINGS = {
    0: "SeBook", 16: "None", 17: "Left margin", 18: "Right margin", 19: "Top margin",
    20: "Bottom margin", 21: "Font", 22: "Bold", 23: "Italic", 24: "Chapters", 25: "Underline",
    26: "Strike-through", 27: "Rotation", 28: "Text colour", 29: "Background colour",
    30: "Line breaking", 31: "Line spacing", 32: "Justify", 33: "Paragraph indent",
    34: "Marker colour", 35: "Vertical marker", 36: "Horizontal marker", 37: "Auto-scroll unit",
    38: "Auto-scroll delay (ms)", 39: "Language", 40: "Search text", 41: "Ignore case",
    42: "Bookmark name", 43: "Position", 44: "Key", 45: "Key code", 46: "Action",
    47: "Action, turned 90", 48: "Action, turned 180", 49: "Action, turned 270", 50: "Author",
    51: "Title", 52: "Copyright", 53: "Language", 54: "Series", 55: "Number in series",
    56: "Size", 57: "Positions", 58: "Current position", 59: "Go to position", 60: "Note",
    61: "Backlight", 62: "Books", 63: "Settings", 64: "Menu", 65: "Layout", 66: "Text",
    67: "Position markers", 68: "Auto-scroll", 69: "Bookmarks", 70: "Key bindings", 71: "Pixels",
    72: "Lines", 73: "Pages", 74: "Off", 75: "Whole words", 76: "Anywhere", 77: "Bold font",
    78: "Drawn twice", 79: "Leave", 80: "Search", 81: "Search again", 82: "On", 108: "Go to",
    109: "Book information", 115: "Bookmark", 120: "Store", 121: "Go", 122: "Key binding",
    123: "Store", 133: "Small", 134: "Medium", 135: "Large", 143: "Press a key", 144: "Open",
    147: "Book",
}
for a in range(1, 16):
    STRINGS[a] = ACTIONS[a]
GERMAN = dict(zip(sorted(STRINGS), [
    "SeBook", "Menü", "Zeile hoch", "Zeile runter", "Seite hoch", "Seite runter", "Pixel hoch",
    "Pixel runter", "Rollen", "Suchen", "Weitersuchen", "Gehe zu", "Buchinfo", "Beenden",
    "Neu zeichnen", "Uhr", "Nichts", "Rand links", "Rand rechts", "Rand oben", "Rand unten",
    "Schrift", "Fett", "Kursiv", "Kapitel", "Unterstrichen", "Durchgestrichen", "Drehung",
    "Textfarbe", "Hintergrund", "Umbruch", "Zeilenabstand", "Blocksatz", "Einzug",
    "Markenfarbe", "Senkrechte Marke", "Waagrechte Marke", "Rolleinheit", "Rollpause (ms)",
    "Sprache", "Suchtext", "Groß/klein egal", "Lesezeichenname", "Stelle", "Taste", "Tastencode",
    "Aktion", "Aktion, 90 gedreht", "Aktion, 180 gedreht", "Aktion, 270 gedreht", "Autor",
    "Titel", "Copyright", "Sprache", "Reihe", "Band", "Größe", "Stellen", "Aktuelle Stelle",
    "Gehe zu Stelle", "Notiz", "Beleuchtung", "Bücher", "Einstellungen", "Menü", "Satz", "Text",
    "Positionsmarken", "Rollen", "Lesezeichen", "Tasten", "Pixel", "Zeilen", "Seiten", "Aus",
    "Ganze Wörter", "Überall", "Fette Schrift", "Doppelt", "Lassen", "Suchen", "Weitersuchen",
    "An", "Gehe zu", "Buchinfo", "Lesezeichen", "Speichern", "Los", "Tastenbelegung",
    "Speichern", "Klein", "Mittel", "Groß", "Taste drücken", "Öffnen", "Buch"]))
STRING_INDICES = [16] + list(range(1, 16))

# Item types (low 6 bits) and the groups they are saved with.
TEXT, ONOFF, NUMBER, CHOICE, COLOUR, KEY, BOOK, BOOKMARK, INFO, KEYCODE = range(10)
APP, PER_BOOK = 0x80, 0x40


def item(kind, extra, setting=0, strings=("",)):
    return (kind, extra, setting, list(strings))


def number(label, value, low, high):
    return item(NUMBER | APP, label, value, (str(low), str(high)))


def choice(label, value, *names):
    return item(CHOICE | APP, label, value, names)


ITEMS = {
    0: number(17, 2, 0, 40), 1: number(18, 2, 0, 40), 2: number(19, 2, 0, 40),
    3: number(20, 2, 0, 40),
    4: choice(21, 1, "#133", "#134", "#135"),
    5: choice(22, 1, "#74", "#77", "#78"),
    6: item(ONOFF | APP, 23, 1), 7: item(ONOFF | APP, 25, 1), 8: item(ONOFF | APP, 26, 1),
    9: choice(27, 0, "0", "90", "180", "270"),
    10: item(COLOUR | APP, 28, 0x000000), 11: item(COLOUR | APP, 29, 0xFFFFF0),
    12: choice(30, 0, "#75", "#76"),
    13: number(31, 1, -4, 20), 14: item(ONOFF | APP, 32, 1), 15: number(33, 8, 0, 60),
    16: item(COLOUR | APP, 34, 0xFF0000), 17: item(ONOFF | APP, 35, 1), 18: item(ONOFF | APP, 36, 0),
    19: choice(37, 1, "#71", "#72", "#73"), 20: number(38, 1000, 100, 10000),
    21: choice(39, 0, ""),
    22: item(TEXT | APP, 40), 23: item(ONOFF | APP, 41, 1),
    24: item(TEXT, 42), 25: item(INFO, 43),
    26: item(TEXT, 44), 27: item(KEYCODE, 45),
    28: item(CHOICE, 46, 0, ["#%d" % s for s in STRING_INDICES]),
    29: item(CHOICE, 47, 0, ["#%d" % s for s in STRING_INDICES]),
    30: item(CHOICE, 48, 0, ["#%d" % s for s in STRING_INDICES]),
    31: item(CHOICE, 49, 0, ["#%d" % s for s in STRING_INDICES]),
    32: item(INFO, 50), 33: item(INFO, 51), 34: item(INFO, 52), 35: item(INFO, 56),
    36: item(INFO, 57), 37: item(INFO | PER_BOOK, 58),
    38: item(NUMBER, 59, 0, ("0", "0")),
    39: item(INFO, 0), 40: item(INFO, 0),
    41: item(TEXT | APP, 60), 42: choice(61, 0, "#79", "#82", "#74"),
    43: item(INFO, 53), 44: item(INFO, 54), 45: item(INFO, 55),
}
BOOKMARKS = list(range(46, 50))
for i in BOOKMARKS:
    ITEMS[i] = item(BOOKMARK | PER_BOOK, 0, 0, ("", ""))


def actions(r0, r1=None, r2=None, r3=None):
    r1, r2, r3 = (r0 if r is None else r for r in (r1, r2, r3))
    return r0 | r1 << 8 | r2 << 16 | r3 << 24


# MicroEmulator's key codes; the arrows turn with the text (rotations 1-3).
KEYS = [("Up", -1, actions(2, 4, 3, 5)), ("Down", -2, actions(3, 5, 2, 4)),
        ("Left", -3, actions(4, 3, 5, 2)), ("Right", -4, actions(5, 2, 4, 3)),
        ("Fire", -5, actions(1)), ("Soft 1", -6, actions(1)), ("Soft 2", -7, actions(15)),
        ("0", 48, actions(8)), ("1", 49, actions(6)), ("2", 50, actions(9)), ("3", 51, actions(7)),
        ("4", 52, actions(10)), ("5", 53, actions(11)), ("6", 54, actions(12)),
        ("7", 55, actions(14)), ("8", 56, actions(15)), ("9", 57, actions(13)),
        ("", 0, 0), ("", 0, 0), ("", 0, 0)]
BINDINGS = list(range(50, 50 + len(KEYS)))
for i, (name, code, acts) in zip(BINDINGS, KEYS):
    ITEMS[i] = item(KEY | APP, code, acts, (name,))

# Menu nodes: id -> entries (type, value). Type 2 entries name the target node id here; it is
# turned into the index of that id in the node table below.
ACTION, ITEM, SUBMENU, COMMAND = range(4)
NODES = [
    (64, [(SUBMENU, 24), (ACTION, 9), (ACTION, 11), (SUBMENU, 69), (SUBMENU, 63), (SUBMENU, 70),
          (SUBMENU, 62), (ACTION, 12), (ACTION, 8), (ACTION, 15), (ACTION, 13)]),
    (63, [(SUBMENU, 65), (SUBMENU, 66), (SUBMENU, 67), (SUBMENU, 68), (ITEM, 21), (ITEM, 42)]),
    (65, [(ITEM, i) for i in (0, 1, 2, 3, 9, 12, 13, 14, 15, 41)]),
    (66, [(ITEM, i) for i in (4, 5, 6, 7, 8, 10, 11)]),
    (67, [(ITEM, i) for i in (16, 17, 18)]),
    (68, [(ITEM, 19), (ITEM, 20)]),
    (69, [(ITEM, i) for i in BOOKMARKS]),
    (70, [(ITEM, i) for i in BINDINGS]),
    (80, [(ITEM, 22), (ITEM, 23), (COMMAND, 80), (COMMAND, 81)]),
    (108, [(ITEM, 36), (ITEM, 37), (ITEM, 38), (COMMAND, 108)]),
    (109, [(ITEM, i) for i in (32, 33, 34, 43, 44, 45, 35, 36)]),
    (147, [(ITEM, i) for i in (32, 33, 34, 43, 44, 45, 35, 36)] + [(COMMAND, 144)]),
    (115, [(ITEM, 24), (ITEM, 25), (COMMAND, 120), (COMMAND, 121)]),
    (122, [(ITEM, i) for i in range(26, 32)] + [(COMMAND, 123)]),
    (24, []),
    (62, []),
]


def menu_file(font_names, language_count):
    ids = [n for n, _ in NODES]
    entries, table = [], []
    for node, children in NODES:
        table.append(len(entries) << 16 | len(children))
        table.append(node)
        for kind, value in children:
            entries.append((kind, 2 * ids.index(value) + 1 if kind == SUBMENU else value))
    splash = png(48, 48)
    size = len(splash) + 4
    key = (size ^ size >> 8 ^ size >> 16 ^ size >> 24) & 0xFF
    out = bytearray(le(size, 4) + bytes(b ^ key for b in splash + b"\0\0\0\0"))
    out += le(len(STRING_INDICES), 1) + b"".join(le(s, 4) for s in STRING_INDICES)
    out += le(len(table) // 2, 2) + b"".join(le(v, 4) for v in table)
    out += le(len(entries), 2) + b"".join(le(k, 1) + le(v, 4) for k, v in entries)
    out += le(len(ITEMS), 1)
    for i in range(len(ITEMS)):
        kind, extra, setting, strings = ITEMS[i]
        out += le(kind, 1) + le(extra, 4) + le(setting, 4) + le(len(strings), 2)
        out += b"".join(text(s) for s in strings)
    out += le(len(font_names), 4) + le(language_count, 4)
    return bytes(out)


def language_file(name, strings):
    head = text(name) + b"\0" * 5
    out = bytearray(b"\0" + le(len(head) - 5, 4) + head)
    count = max(strings) + 1
    out += le(count, 4)
    for i in range(count):
        s = strings.get(i, "")
        out += le(len(s), 2) + b"".join(le(ord(c), 2) for c in s)
    return bytes(out)


# ---------------------------------------------------------------------------------------------
# The sample book. Marks around a word set its attributes: *bold*, /italic/, _underline_,
# ~strike-through~ and {the second colour}. Each part is (level, title, paragraphs).
BOOK_TEXTS = ["Mara Ellison", "The Tide Clock", "Copyright 2026 Mara Ellison", "English",
              "Harbour Tales", "1"]
BOOK = [
    (0, "1. The Harbour", [
        "The town of Wenlow sits where the river gives up and becomes the sea. Its houses lean "
        "toward the water as if they were listening for something, and its people do the same. "
        "Every morning the fishing boats go out past the breakwater, and every evening they come "
        "back, counted one by one by the old woman who keeps the tide clock.",
        "The clock stands at the end of the long stone pier. It has no hands for hours or minutes. "
        "Instead it has a single brass pointer that climbs and falls with the water, and a dial "
        "painted with the names of the fish that run at each height of the tide. Children learn "
        "to read it before they learn to read books. *Mackerel* at the top, /herring/ in the "
        "middle, and at the very bottom, in letters worn almost smooth, _eels_.",
        "Nobody in Wenlow remembers who built the clock. The harbour master says it was a sailor "
        "who lost his way in a fog and swore that no other ship would do the same. The baker "
        "says it was a girl who wanted to know when her father would come home. The old woman "
        "who keeps it says nothing at all, which is the surest sign that she knows.",
        "Her name is Ida Penrose. She has wound the clock every morning for fifty years, climbing "
        "the narrow ladder inside the pier head with a key as long as her forearm. She oils the "
        "gears on Sundays and paints the dial every spring, and in all that time the pointer has "
        "never once been ~wrong~ late.",
        "[lighthouse]",
    ]),
    (0, "2. The Storm", [
        "The trouble began on a grey morning in October, when Ida climbed the ladder and found "
        "the key would not turn.",
    ]),
    (1, "2.1 Before the Wind", [
        "She tried again, leaning her whole weight on the handle, and felt something deep in the "
        "clock give a small, unhappy click. The pointer, which should have been rising with the "
        "flood, hung still at the line marked {herring}. Out beyond the breakwater the sea was "
        "the colour of slate, and the gulls had all gone inland.",
        "Ida went down to the harbour master's office and told him the clock had stopped. He "
        "looked at her over his spectacles and said that clocks stop all the time, and that the "
        "boats had their own instruments now, and that she should go home and rest. She looked "
        "back at him for a long moment, and then she went to find the blacksmith instead.",
        "The blacksmith was a young man called Tomas who had never once been inside the pier "
        "head. He followed Ida up the ladder with a lamp and a bag of tools, and when he saw the "
        "gears he whistled through his teeth. There were hundreds of them, some as small as a "
        "shirt button and some as wide as a cart wheel, all turning on one long shaft that ran "
        "down into the dark water below.",
        "*Something has jammed the shaft*, he said. *Down there, where we cannot reach it.*",
        "By noon the wind had risen. By two o'clock the fishing boats, which had gone out as "
        "usual, were still out, and the sky to the west had turned the deep bruised purple that "
        "every child in Wenlow knows to fear.",
    ]),
    (1, "2.2 After the Rain", [
        "Ida did not wait for the harbour master. She tied a rope around her waist, gave the "
        "other end to Tomas, and climbed down the inside of the pier to the place where the "
        "shaft met the sea. The water was cold enough to stop her breath. In the light of the "
        "lamp she saw what had jammed the clock: a tangle of old net, thick with weed, wrapped "
        "three times around the shaft.",
        "She cut it away strand by strand with her kitchen knife while the waves slapped at her "
        "shoulders. When the last strand fell, the shaft shivered and began to turn, and high "
        "above her the pointer climbed, slowly and then quickly, up past herring and up past "
        "mackerel, to a line that had been painted over so many times that nobody had read it "
        "for years. It said, in small careful letters, _Come home now_.",
        "Tomas rang the harbour bell. Out on the water the fishermen heard it and saw, through "
        "the rain, the brass pointer of the tide clock standing at the very top of its dial. "
        "One by one they turned for the breakwater, and one by one, before the worst of the "
        "storm arrived, they came in.",
        "[waves]",
    ]),
    (0, "3. The Return", [
        "In the morning the town came down to the pier. The harbour master brought a new key, "
        "made of steel rather than iron, and presented it to Ida with a short speech that he had "
        "clearly practised. Ida thanked him, put the key in her apron pocket, and went on using "
        "the old one.",
        "That winter Tomas climbed the ladder with her every Sunday. She taught him how to oil "
        "the small gears without flooding them, how to read the wear on a tooth, and how to "
        "listen to the clock the way a doctor listens to a chest. In the spring he painted the "
        "dial himself, and when he came to the top line he did not paint it over. He traced each "
        "letter again in fresh black paint, so that anyone on the pier could read it.",
        "People in Wenlow still argue about who built the tide clock. But if you ask them who "
        "keeps it, they will point to the end of the pier, where a young man and an old woman "
        "are sitting on the steps in the sun, watching the pointer climb.",
        "{The} {End}",
    ]),
]
PICTURE_CHAR = 0xFFFC
MARKS = {"*": 0x10, "/": 0x20, "_": 0x40, "~": 0x80, "{": 0x01, "}": 0x01}
COLOURS = [0x000000, 0xC02020]


def book_chars():
    """The book's chars as (char, attributes), each chapter's (level, title, start) and the
    pictures by char number. A paragraph "[name]" is the picture of that name."""
    chars, chapters, pictures = [], [], {}
    for level, title, paragraphs in BOOK:
        chapters.append((level, title, len(chars)))
        chars += [(c, 0x10) for c in title] + [("\n", 0)]
        for paragraph in paragraphs:
            if paragraph.startswith("["):
                pictures[len(chars)] = PICTURES[paragraph[1:-1]]()
                paragraph = chr(PICTURE_CHAR)
            attr = 0
            for c in paragraph:
                if c in MARKS:
                    attr ^= MARKS[c]
                else:
                    chars.append((c, 0 if c == " " else attr))
            chars.append(("\n", 0))
    return chars, chapters, pictures


def picture(width, height, pixel, filter=0, palette=None):
    """A picture as BitmapDecoder reads it: pixel(x, y) gives (r, g, b, a), or a palette index.
    The pixels go row by row, or column by column when the picture is wider than tall."""
    out = Bits()
    for value, n in ((0, 8), (width, 16), (height, 16), (0, 3), (filter, 3), (1 if palette else 0, 2)):
        out.put(value, n)
    if height < width:
        order, row = [(x, y) for x in range(width) for y in range(height)], height
    else:
        order, row = [(x, y) for y in range(height) for x in range(width)], width
    if palette:
        out.put(len(palette) - 1, 8)
        for channel in (2, 1, 0, 3):
            for colour in palette:
                out.put(colour[channel], 8)
        channels = [[pixel(x, y) for x, y in order]]
    else:
        channels = [[pixel(x, y)[c] for x, y in order] for c in (2, 1, 0, 3)]
    for v in channels if not palette else []:
        old = list(v)
        for p in range(len(v)):
            left, up, corner = old[p - 1] if p else 0, old[p - row] if p >= row else 0, old[p - row - 1] if p > row else 0
            guess = [0, left, up, (left + up) >> 1, 0][filter]
            if filter == 4:
                e = left + up - corner
                guess = left if abs(e - left) <= abs(e - up) and abs(e - left) <= abs(e - corner) else up if abs(e - up) <= abs(e - corner) else corner
            if p < [0, 1, row, row + 1, row + 1][filter]:
                guess = 0
            v[p] = (old[p] - guess) & 0xFF
    steps = [lz_encode(v, out) for v in channels]
    for p in range(len(order)):
        for channel in steps:
            if channel[p] is not None:
                append_bits(out, channel[p])
    out.align()
    return bytes(out.data)


def lighthouse():
    """Taller than the screen, in true colour with the paeth filter."""
    def pixel(x, y):
        if y > 215:
            return (20, 40 + (y - 216), 110, 255)
        if 35 <= x < 55 and 60 <= y or 38 <= x < 52 and 40 <= y:
            return (250, 250, 250, 255) if (y // 20) % 2 else (200, 30, 30, 255)
        if (x - 45) ** 2 + (y - 30) ** 2 < 64:
            return (255, 220, 60, 255)
        return (90 + y // 4, 140 + y // 5, 230, 255)
    return picture(90, 260, pixel, 4)


def waves():
    """Wider than tall, with a palette; the sun stands at its top left."""
    palette = [(240, 248, 255, 255), (255, 200, 40, 255), (30, 60, 140, 255), (60, 110, 190, 255),
               (150, 190, 230, 255)]

    def pixel(x, y):
        if (x - 14) ** 2 + (y - 12) ** 2 < 64:
            return 1
        crest = 24 + (4 if (x // 12) % 2 else -2)
        return 0 if y < crest else 4 if y < crest + 3 else 3 if y < 38 else 2
    return picture(150, 48, pixel, 0, palette)


PICTURES = {"lighthouse": lighthouse, "waves": waves}


def lz_encode(values, out, shift=0, dist_bits=8, len_bits=3):
    """Per value, the bits that SymbolDecoder.decodeByte reads when it starts a literal or match
    there (empty inside a match). The fresh low bits are always 0 here (shift 0)."""
    mask = (1 << len_bits) - 1
    steps, p, seen = [], 0, {}
    while p < len(values):
        best, dist = 0, 0
        for q in reversed(seen.get(tuple(values[p:p + 2]), [])[-8:]):
            if p - q > 1 << dist_bits:
                break
            n = 0
            while p + n < len(values) and n < 200 and values[p + n] == values[q + n]:
                n += 1
            if n > best:
                best, dist = n, p - q
        bits = Bits()
        if best >= 2:
            bits.put(1, 1)
            bits.put(dist - 1, dist_bits)
            rest = best - 2
            while rest >= mask:
                bits.put(mask, len_bits)
                rest -= mask
            bits.put(rest, len_bits)
            steps += [bits] + [None] * (best - 1)
        else:
            best = 1
            bits.put(0, 1)
            bits.put(values[p] >> shift, 8 - shift)
            steps.append(bits)
        for k in range(p, p + best):
            seen.setdefault(tuple(values[k:k + 2]), []).append(k)
        p += best
    out.put(shift, 5)
    out.put(dist_bits, 5)
    out.put(len_bits, 5)
    return steps


def append_bits(out, bits):
    for i in range(bits.count):
        out.put(bits.data[i >> 3] >> (i & 7) & 1, 1)


def book_file():
    chars, chapters, pictures = book_chars()
    used = {c for c, _ in chars} | set("".join(BOOK_TEXTS))
    breaking = ["\n", " "] + sorted(c for c in used if not c.isalnum() and c not in "\n ")
    alphabet = breaking + sorted(c for c in used if c.isalnum())
    index = {c: i for i, c in enumerate(alphabet)}
    restart = len(alphabet)
    width = 8
    seeds = [(37 * i + 11) & 0xFF for i in range(16)]
    first, reset = 0, 3000
    frame_size = 700

    def put_code(out, code, number):
        out.put(0, 1)
        out.put(code ^ (seeds[number & 15] if number >= reset else 0), width)

    def body(s):
        out = Bits()
        out.put(0, 9)
        for c in s:
            out.put(0, 1)
            out.put(index[c], width)
        out.align()
        return bytes(out.data)

    frames, data = [], bytearray()
    for start in range(0, len(chars), frame_size):
        part = chars[start:start + frame_size]
        out = Bits()
        attrs = [a for _, a in part]
        steps = None
        if len(set(attrs)) == 1:
            out.put(1, 1)
            out.put(attrs[0], 8)
        else:
            out.put(0, 1)
            steps = lz_encode(attrs, out)
        for k, (c, a) in enumerate(part):
            put_code(out, index[c], first + start + k)
            if steps is not None and steps[k] is not None:
                append_bits(out, steps[k])
            if c == chr(PICTURE_CHAR):
                out.align()
                out.put(len(pictures[first + start + k]), 32)
                out.data += pictures[first + start + k]
                out.count = len(out.data) * 8
        out.align()
        frames.append(len(out.data) << 11 | len(part))
        data += out.data

    head = bytearray(le(0, 4) + le(1, 1) + le(len(chars), 4) + le(len(frames), 4))
    head += b"".join(le(f, 4) for f in frames)
    head += le(0x5EB0, 4) + bytes(seeds) + le(first, 4) + le(0x0001, 4) + le(len(frames), 4)
    head += le(len(alphabet) - 1, 1)
    for c in alphabet:
        other = c.lower() if c.isupper() else c.upper()
        head += le(ord(c), 2) + le(ord(other), 2)
    codes = restart + 1
    nibbles = bytearray((codes + 1) // 2)
    for k in range(codes):
        nibbles[k >> 1] |= (restart >> 8 & 0xF) << (4 * (k & 1))
    head += le(codes, 2) + bytes(range(restart)) + b"\0" + bytes([restart & 0xFF] * codes) + nibbles

    out = Bits()
    out.put(reset, 32)
    out.put(PICTURE_CHAR, 16)
    out.put(len(breaking), 8)
    out.put(restart, 12)
    out.put(len(COLOURS) - 1, 4)
    for colour in COLOURS[1:]:
        out.put(colour, 32)
    out.put(width, 8)
    out.put(len(chapters), 16)
    out.put(0, 16)
    entries = [(None, s) for s in BOOK_TEXTS]
    for level, title, start in chapters:
        parent = 0xFFFF if level == 0 else max(i for i, (l, _, _) in enumerate(chapters) if l < level
                                                and chapters[i][2] < start)
        entries.append(((parent, start), title))
    for head_bits, title in entries:
        if head_bits is not None:
            out.put(head_bits[0], 16)
            out.put(head_bits[1] + first, 32)
        data_body = body(title)
        out.put(len(data_body) << 11 | len(title), 32)
        out.data += data_body
        out.count = len(out.data) * 8
    return bytes(head + out.data + data)


# ---------------------------------------------------------------------------------------------
# The bitmap font f0, drawn for the sample book: char -> (y offset, width, rows), each row a hex
# number whose top bit (of width bits) is the leftmost pixel. Height 10, baseline at row 8.
FONT_NAME = "Pixel 5x7"
GLYPHS = {
    "A": (1, 5, "0E 11 11 1F 11 11 11"), "B": (1, 5, "1E 11 11 1E 11 11 1E"),
    "C": (1, 5, "0E 11 10 10 10 11 0E"), "D": (1, 5, "1E 11 11 11 11 11 1E"),
    "E": (1, 5, "1F 10 10 1E 10 10 1F"), "H": (1, 5, "11 11 11 1F 11 11 11"),
    "I": (1, 3, "7 2 2 2 2 2 7"), "M": (1, 5, "11 1B 15 15 11 11 11"),
    "N": (1, 5, "11 19 15 13 11 11 11"), "O": (1, 5, "0E 11 11 11 11 11 0E"),
    "P": (1, 5, "1E 11 11 1E 10 10 10"), "R": (1, 5, "1E 11 11 1E 14 12 11"),
    "S": (1, 5, "0F 10 10 0E 01 01 1E"), "T": (1, 5, "1F 04 04 04 04 04 04"),
    "W": (1, 5, "11 11 11 15 15 1B 11"), "0": (1, 5, "0E 11 13 15 19 11 0E"),
    "1": (1, 3, "2 6 2 2 2 2 7"), "2": (1, 5, "0E 11 01 02 04 08 1F"),
    "3": (1, 5, "1F 02 04 02 01 11 0E"), "6": (1, 5, "06 08 10 1E 11 11 0E"),
    "'": (1, 1, "1 1"), ",": (6, 2, "1 1 2"), ".": (7, 1, "1"), ":": (3, 1, "1 0 0 0 1"),
    "a": (3, 5, "0E 01 0F 11 0F"), "b": (1, 5, "10 10 1E 11 11 11 1E"),
    "c": (3, 4, "7 8 8 8 7"), "d": (1, 5, "01 01 0F 11 11 11 0F"), "e": (3, 5, "0E 11 1F 10 0E"),
    "f": (1, 4, "3 4 E 4 4 4 4"), "g": (3, 5, "0F 11 11 0F 01 11 0E"),
    "h": (1, 5, "10 10 16 19 11 11 11"), "i": (1, 1, "1 0 1 1 1 1 1"),
    "j": (1, 3, "1 0 1 1 1 1 1 5 2"), "k": (1, 4, "8 8 9 A C A 9"), "l": (1, 1, "1 1 1 1 1 1 1"),
    "m": (3, 5, "1A 15 15 15 15"), "n": (3, 5, "16 19 11 11 11"), "o": (3, 5, "0E 11 11 11 0E"),
    "p": (3, 5, "1E 11 11 1E 10 10 10"), "q": (3, 5, "0F 11 11 0F 01 01 01"),
    "r": (3, 5, "16 19 10 10 10"), "s": (3, 5, "0F 10 0E 01 1E"), "t": (1, 4, "4 4 E 4 4 4 3"),
    "u": (3, 5, "11 11 11 13 0D"), "v": (3, 5, "11 11 11 0A 04"), "w": (3, 5, "11 11 15 15 0A"),
    "y": (3, 5, "11 11 11 0F 01 11 0E"), " ": (0, 0, ""),
}


def font_file():
    width_bits, height_bits = 3, 4
    out = bytearray(b"\0" * 7 + text(FONT_NAME) + le(0, 2) + le(10, 2) + le(8, 2) + text(""))
    sizes = Bits()
    sizes.put(width_bits - 1, 4)
    sizes.put(height_bits - 1, 4)
    out += le(0x0F, 1) + sizes.data
    for char, (y, width, rows) in sorted(GLYPHS.items()):
        bits = Bits()
        rows = [int(r, 16) for r in rows.split()]
        bits.put(width + 1 if width else 3, width_bits)
        bits.put(width, width_bits)
        if width:
            bits.put(len(rows), height_bits)
            bits.put(y, height_bits)
            for row in rows:
                bits.put(row, width)
        out += le(2 + len(bits.data), 2) + le(ord(char), 2) + bits.data
    return bytes(out + le(0, 2))


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    save("m", menu_file([FONT_NAME], 2))
    save("f0", font_file())
    save("l0", language_file("English", STRINGS))
    save("l1", language_file("Deutsch", GERMAN))
    save("", book_file())
    with open(os.path.join(OUT, "icon.png"), "wb") as f:
        f.write(png(16, 16))
