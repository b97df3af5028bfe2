#!/usr/bin/env python3
"""Builds the bundled road database src/main/assets/simpleGis.1.1.16.db from roads.csv and
points.csv (see README.md), in the byte formats that Road, RouteSegment, RouteNode, WayPoint and
ShapeData read. Usage: python3 stubs/data/build_db.py"""
import csv
import math
import os
import sqlite3
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', '..', 'src', 'main', 'assets', 'simpleGis.1.1.16.db')
VERSION = '1.1.16'
STEP = 0.35      # km, the longest gap between way points
TILE = 0.01      # degrees, Network.tileSize
STRIDE = 10000   # Network.tileStride
MARGIN = 0.001   # degrees a leg reaches into the tiles around it
WORDS = {'S': '南下', 'N': '北上', 'E': '東向', 'W': '西向'}


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def read_csv(name):
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        return list(csv.DictReader(f))


def way_points(points):
    """Points of one direction in travel order -> (lat, lon, km, index of the node at or behind)."""
    result, node = [], -1
    for i, (km, lat, lon, flags, name) in enumerate(points):
        if name:
            node += 1
        if i + 1 == len(points):
            result.append((lat, lon, km, node))
            break
        km2, lat2, lon2 = points[i + 1][:3]
        steps = max(1, math.ceil(abs(km2 - km) / STEP))
        for s in range(steps):
            t = s / steps
            result.append((lat + (lat2 - lat) * t, lon + (lon2 - lon) * t, km + (km2 - km) * t, node))
    return result


def segment(road, points, forward, segment_id, tiles, db):
    rank = int(road['rank'])
    letter = ('S' if rank == 1 else 'E') if forward else ('N' if rank == 1 else 'W')
    if not forward:
        points = points[::-1]
    nodes = [p for p in points if p[4]]
    latitude = sum(p[1] for p in points) / len(points)
    x_spacing, y_spacing = 111.32 * math.cos(math.radians(latitude)), 110.75
    kms = [p[0] for p in points]
    data = utf(road['code'] + WORDS[letter]) + utf(WORDS[letter]) + struct.pack('>h', segment_id)
    data += utf(road['name']) + utf(road['name'] + letter)
    data += struct.pack('>ff?dd', min(kms), max(kms), True, x_spacing, y_spacing)
    data += struct.pack('>h', len(nodes))
    for km, lat, lon, flags, name in nodes:
        data += struct.pack('>hif', round(km * 10), round(km * 1000), km) + utf(name) + utf(name)
        data += struct.pack('>Bff', flags, lat, lon)
    wps = way_points(points)
    for block in range(0, len(wps), 5):
        blob = b''.join(struct.pack('>fffffhh', lat, lon, km, 0, 0, i // 5, node)
                        for i, (lat, lon, km, node) in enumerate(wps[block:block + 5], block))
        db.execute('insert into wayPoint values (?, ?)', (segment_id * 10000 + block // 5, blob))
    for k in range(len(wps) - 1):
        lats, lons = (wps[k][0], wps[k + 1][0]), (wps[k][1], wps[k + 1][1])
        for x in range(math.floor((min(lons) - MARGIN) / TILE), math.floor((max(lons) + MARGIN) / TILE) + 1):
            for y in range(math.floor((min(lats) - MARGIN) / TILE), math.floor((max(lats) + MARGIN) / TILE) + 1):
                tiles.setdefault(x * STRIDE + y, {}).setdefault(segment_id, []).append(k)
    return data, len(wps)


def main():
    if os.path.exists(OUT):
        os.remove(OUT)
    db = sqlite3.connect(OUT)
    db.execute('create table version (version TEXT)')
    db.execute('create table road (id INTEGER PRIMARY KEY, forwardWayPoints INTEGER, backwardWayPoints INTEGER, data BLOB)')
    db.execute('create table routeSegment (id INTEGER PRIMARY KEY, data BLOB)')
    db.execute('create table wayPoint (id INTEGER PRIMARY KEY, data BLOB)')
    db.execute('insert into version values (?)', (VERSION,))
    rows = read_csv('points.csv')
    tiles = {}
    for road in read_csv('roads.csv'):
        points = [(float(r['km']), float(r['lat']), float(r['lon']), int(r['flags'] or 0), r['name'])
                  for r in rows if r['road'] == road['name']]
        number = int(road['number'])
        data = struct.pack('>h', number) + utf(road['name']) + utf(road['code']) + utf(road['description'])
        data += struct.pack('>bb', int(road['kind']), int(road['rank']))
        forward, forward_count = segment(road, points, True, number * 10 + 1, tiles, db)
        backward, backward_count = segment(road, points, False, number * 10 + 2, tiles, db)
        db.execute('insert into road values (?, ?, ?, ?)', (number, forward_count, backward_count, data + forward + backward))
    for tile_id, segments in sorted(tiles.items()):
        # Runs of consecutive legs k..m become the way-point range k..m+1.
        ranges = []
        for segment_id, legs in sorted(segments.items()):
            legs = sorted(set(legs))
            start = legs[0]
            for a, b in zip(legs, legs[1:] + [None]):
                if b != a + 1:
                    ranges.append(struct.pack('>hhh', segment_id, start, a + 1))
                    start = b
        db.execute('insert into routeSegment values (?, ?)', (tile_id, struct.pack('>i', len(ranges)) + b''.join(ranges)))
    db.commit()
    db.execute('vacuum')
    db.close()


if __name__ == '__main__':
    main()
