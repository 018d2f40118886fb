"""The 18 levels as two character layers: terrain and objects. Read by make_resources.py."""

# terrain character -> tile code
TERRAIN = {
    '.': 3,     # ground, level 0
    ':': 4,     # ground, level 1
    '=': 5,     # ground, level 2
    '#': 22,    # wall (solid, two levels high)
    '_': 1,     # pit (the loader picks its look)
    'O': 2,     # hole
    'B': 66,    # bridge, east-west
    'b': 63,    # bridge, north-south
    'P': 14,    # pillar
    'X': 23,    # barrier
    '/': 26,    # ramp up to level 1, rising northwards
    'M': 46,    # rock face where nests grow
    'L': 41,    # lift, down
    'l': 42,    # lift, up
    ' ': 0,     # nothing
}
# object character -> object code
OBJECTS = {
    '.': 0, ' ': 0,
    '@': 8,     # start
    'E': 9,     # exit
    '1': 1,     # the engineer, waiting to join
    '3': 3,     # the gunner, waiting to join
    'G': 4,     # guard
    'K': 19,    # pushable block
    'Q': 20,    # pushable block, second kind
    'D': 31,    # closed door
    'F': 32,    # open door frame
    '*': 33,    # pressure plate
    'S': 34,    # door switch
    'T': 35,    # lift switch
    '^': 13, '>': 14, 'v': 15, '<': 16, '?': 17,   # patrol arrows
    'a': 21, 'c': 23, 'd': 24, 'e': 25, 'f': 26, 'g': 27, 'h': 28, 'i': 29, 'j': 30,  # items
}

def L(terrain, objects):
    t = [r for r in terrain.strip('\n').split('\n')]
    o = [r for r in objects.strip('\n').split('\n')]
    return (t, o)

def level_entry(level):
    t, o = level
    h = len(t)
    w = max(len(r) for r in t)
    assert len(o) == h, (len(o), h)
    assert w * h <= 999 and w < 128
    ter = b''
    obj = b''
    blocks = 0
    starts = 0
    for y in range(h):
        tr = t[y].ljust(w)
        orow = o[y].ljust(w, '.')
        for x in range(w):
            ter += bytes([TERRAIN[tr[x]]])
            c = OBJECTS[orow[x]]
            blocks += c in (19, 20)
            starts += c == 8
            obj += bytes([c])
    assert starts == 1, starts
    return bytes([w, h, 0, 0, blocks]) + ter + obj

LEVELS_DATA = [
    L("""
......
......
......
""", """
......
.@..E.
......
"""),
]
# placeholders until every level is designed
while len(LEVELS_DATA) < 18:
    LEVELS_DATA.append(LEVELS_DATA[0])
