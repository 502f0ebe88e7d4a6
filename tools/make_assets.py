#!/usr/bin/env python3
"""Builds the delivered databases in src/main/assets (plain SQLite files, invented data).

surgeries.001: the table surgeries as DatabaseHelper.onCreate creates it, user_version 3,
holding the state of stubs/server/data/surgeries.txt at Constants.INIT_DB_DATE.
geo_full.001: towns, their postcodes (sharing the town's _id) and coordinates, user_version 1.
"""
import os, re, sqlite3

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
ASSETS = os.path.join(ROOT, 'src/main/assets')
INIT_DB_DATE = '2015-01-23 00:00:00'

TEXT = ('practice_name chief_title chief_firstname chief_lastname title_two firstname_two lastname_two '
        'title_three firstname_three lastname_three title_four firstname_four lastname_four title_five '
        'firstname_five lastname_five street street_number postcode city phone fax mobile email website '
        'service service_email').split()
FLAGS = ('discipline_one discipline_two discipline_three discipline_four focus_one focus_two focus_three '
         'focus_four focus_five focus_six focus_seven focus_eight offer_one offer_two offer_three').split()
COLUMNS = ['_id'] + TEXT + FLAGS + ['language', 'region_code', 'latitude', 'longitude', 'focus_nine', 'imprint']
CREATE = ('CREATE TABLE surgeries(_id INTEGER PRIMARY KEY AUTOINCREMENT, '
          + ''.join(c + ' TEXT, ' for c in TEXT) + ''.join(c + ' INTEGER, ' for c in FLAGS)
          + 'language TEXT, region_code TEXT, latitude REAL, longitude REAL, focus_nine INTEGER, imprint TEXT)')

# town, its postcodes, latitude, longitude
TOWNS = [
    ('Bonn', '53111 53113 53115 53117 53119 53121 53123 53125 53127 53129 53173 53175 53177 53179 53225 53227 53229', 50.7374, 7.0982),
    ('Köln', '50667 50668 50670 50672 50674 50676 50677 50678 50679 50823', 50.9375, 6.9603),
    ('Dresden', '01067 01069 01097', 51.0504, 13.7373),
    ('Frankfurt am Main', '60311 60313 60316', 50.1109, 8.6821),
    ('Halle (Saale)', '06108 06110', 51.4825, 11.9697),
    ('Berlin', '10115 10117', 52.5200, 13.4050),
    ('Bernau bei Berlin', '16321', 52.6795, 13.5873),
    ('Bochum', '44787', 51.4818, 7.2162),
    ('Bottrop', '46236', 51.5247, 6.9228),
    ('Bornheim', '53332', 50.7596, 6.9903),
    ('Boppard', '56154', 50.2311, 7.5906),
    ('Frankfurt (Oder)', '15230', 52.3471, 14.5506),
    ('Halle (Westf.)', '33790', 52.0600, 8.3600),
]


def surgeries_at(date):
    state = {}
    for block in re.split(r'\n(?=\[)', open(os.path.join(ROOT, 'stubs/server/data/surgeries.txt'), encoding='utf-8').read()):
        head = re.match(r'\[(\d+) (\S+ \S+)( deleted)?\]', block)
        if not head or head.group(2) > date:
            continue
        fields = dict(line.split('=', 1) for line in block.splitlines()[1:] if '=' in line)
        state[int(head.group(1))] = None if head.group(3) else fields
    return {k: v for k, v in state.items() if v is not None}


def fresh(name, user_version):
    path = os.path.join(ASSETS, name)
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.execute('PRAGMA user_version = %d' % user_version)
    db.execute('CREATE TABLE android_metadata (locale TEXT)')
    db.execute("INSERT INTO android_metadata VALUES ('de_DE')")
    return db


db = fresh('surgeries.001', 3)
db.execute(CREATE)
for id_, f in sorted(surgeries_at(INIT_DB_DATE).items()):
    row = [id_] + [f.get(c, '') for c in TEXT] + [int(f.get(c, 0)) for c in FLAGS] + [
        '', f.get('region_code', ''), float(f['latitude']), float(f['longitude']), int(f.get('focus_nine', 0)), f.get('imprint', '')]
    db.execute('INSERT INTO surgeries VALUES (%s)' % ','.join('?' * len(COLUMNS)), row)
db.commit()
db.close()

db = fresh('geo_full.001', 1)
db.execute('CREATE TABLE geodb_textdata (_id INTEGER, text_val TEXT, text_type INTEGER)')
db.execute('CREATE TABLE geodb_coordinates (_id INTEGER, lat REAL, lon REAL)')
db.execute('CREATE TABLE geodb_locations (_id INTEGER, loc_type INTEGER)')
for loc_id, (town, postcodes, lat, lon) in enumerate(TOWNS, start=1):
    db.execute('INSERT INTO geodb_textdata VALUES (?, ?, 500100000)', (loc_id, town))
    for postcode in postcodes.split():
        db.execute('INSERT INTO geodb_textdata VALUES (?, ?, 500300000)', (loc_id, postcode))
    db.execute('INSERT INTO geodb_coordinates VALUES (?, ?, ?)', (loc_id, lat, lon))
    db.execute('INSERT INTO geodb_locations VALUES (?, 100600000)', (loc_id,))
db.commit()
db.close()
