#!/usr/bin/env python3
"""Stand-in for the app's own backend, which can't be had here: a small working replacement.

Every screen reaches it through ApiManager, which POSTs a JSON object to <api_url><action>
(R.string.api_url). It keeps users, tokens, weights, diets, workouts, purchases and cards in its
own memory and reads its content (programs with their exercise tables, one diet of 7 days x 5
meals, the products on sale) from backend_data.json beside it. It listens on 127.0.0.1 only.

    python3 stubs/backend.py [port]      (port 8765 by default, as in R.string.api_url)
"""
import calendar
import json
import os
import re
import secrets
import sys
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, HTTPServer

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "backend_data.json"), encoding="utf-8"))
PROGRAMS = {p["id"]: p for p in DATA["programs"]}
PRODUCTS = {p["id"]: p for p in DATA["products"]}
PROFILE = ("sex", "birthday", "height", "daily_activity", "objective")
USER_KEYS = ("id", "email", "name", "lastname", "api_token", "role", "init", "sex", "birthday", "height",
             "daily_activity", "objective", "stripe_active", "stripe_id", "stripe_subscription", "stripe_plan",
             "last_four", "trial_ends_at", "referrer", "subscription_ends_at")

users = {}      # api_token -> user
counters = {"user": 0, "weight": 0, "diet": 0, "workout": 0}


class Refused(Exception):
    def __init__(self, status):
        self.status = status


def now():
    return datetime.now().replace(microsecond=0)


def stamp(moment):
    return moment.strftime("%Y-%m-%d %H:%M:%S")


def next_id(kind):
    counters[kind] += 1
    return counters[kind]


def new_user(email="", password=None, name="", lastname="", facebook_token=None, referrer=""):
    user = {key: "" for key in USER_KEYS}
    user.update(id=next_id("user"), email=email, name=name, lastname=lastname, role="user", init=False,
                api_token=secrets.token_hex(16), stripe_active="0", last_four=None, trial_ends_at=None,
                subscription_ends_at=None, referrer=referrer or "", password=password,
                facebook_token=facebook_token, weights=[], bought=set(), diets={}, workouts={},
                subscribed_at=None)
    users[user["api_token"]] = user
    return user


def public(user):
    return {key: user[key] for key in USER_KEYS}


def is_subscriber(user):
    ends = user["subscription_ends_at"]
    return user["stripe_active"] == "1" or (ends is not None and ends > stamp(now()))


def logged(user):
    return {"login": True, "user": public(user)}


def login(data):
    for user in users.values():
        if user["password"] is not None and user["email"] == data.get("email") and user["password"] == data.get("password"):
            return logged(user)
    return {"login": False}


def signup(data):
    email = (data.get("email") or "").strip()
    if not email or len(data.get("password") or "") < 6 or any(u["email"] == email for u in users.values()):
        return {"login": False}
    return logged(new_user(email, data["password"], data.get("name", ""), data.get("lastName", ""),
                           referrer=data.get("referrer")))


def fb_auth(data):
    token = data.get("facebook_token")
    if not token:
        return {"login": False}
    for user in users.values():
        if user["facebook_token"] == token:
            return logged(user)
    return logged(new_user(facebook_token=token, referrer=data.get("referrer")))


def current_diet(user):
    """The user's diet of this month, made from the data file when first asked for."""
    month = now().strftime("%Y-%m")
    if month not in user["diets"]:
        user["diets"][month] = {"id": next_id("diet"), "created_at": stamp(now()), "unlocked": 0}
    return user["diets"][month]


def diet_reply(user):
    diet = current_diet(user)
    factor = DATA["objective_factor"].get(user["objective"], 1.0)
    days = {}
    for d, meals in enumerate(DATA["diet"], 1):
        days[str(d)] = {str(m): [{"name": food[0], "user_quantity": str(int(round(food[1] * factor))),
                                  "quantity_str": food[2]} for food in foods]
                        for m, foods in enumerate(meals, 1)}
    unlocked = 1 if is_subscriber(user) or diet["unlocked"] else 0
    return {"diet": {"diet": {"id": diet["id"], "created_at": diet["created_at"],
                              "unlock_quantities": unlocked, "days": days}}}


def locked(user, program):
    return bool(program["product_id"]) and not is_subscriber(user) and program["id"] not in user["bought"]


def workout_reply(user, data):
    program = PROGRAMS.get(data.get("program_id"))
    if program is None:
        raise Refused(404)
    if locked(user, program):
        raise Refused(403)
    workout = user["workouts"].get(program["id"])
    if workout is None or not data.get("current") or workout["created_at"] < stamp(now() - timedelta(days=30)):
        workout = user["workouts"][program["id"]] = {"id": next_id("workout"), "created_at": stamp(now())}
    rows = max(len(day) for day in program["days"])
    table = {}
    for d, day in enumerate(program["days"], 1):
        for e in range(rows):
            name, url, series, reps, rest = day[e] if e < len(day) else ["", "", "", "", ""]
            table["day_%d_ej_%d" % (d, e)] = [{"name": name, "url": url}, series, reps, rest]
    return {"workout": {"program_id": program["id"], "description": program["description"],
                        "exercises_table": table}, "user_workout": workout}


def programs_reply(user):
    programs = []
    for p in DATA["programs"]:
        line = {"id": p["id"], "name": p["name"], "description": p["summary"], "level": [{"id": p["level"]}],
                "product_id": p["product_id"], "is_buyed": 1 if p["id"] in user["bought"] else 0}
        if p["product_id"]:
            line["product"] = product_reply(p["product_id"])
        programs.append(line)
    return {"programs": programs}


def product_reply(product_id):
    product = PRODUCTS.get(product_id)
    if product is None:
        raise Refused(404)
    return {key: product[key] for key in ("id", "name", "description", "price", "buying_message")}


def get(user, data):
    if data.get("user"):
        return {"user": public(user)}
    if data.get("diet"):
        return diet_reply(user)
    if data.get("workout"):
        return workout_reply(user, data)
    if data.get("programs"):
        return programs_reply(user)
    if data.get("product"):
        return {"product": product_reply(data["product"])}
    if data.get("weight"):
        weights = sorted(user["weights"], key=lambda w: (w["created_at"], w["id"]), reverse=True)
        return {"weight": weights}
    raise Refused(400)


def valid_profile(profile):
    try:
        return (profile.get("sex") in ("H", "M") and profile.get("objective") in ("loss", "tone", "gain")
                and 120 <= int(profile.get("height")) <= 250 and float(profile.get("daily_activity")) > 0
                and re.fullmatch(r"\d{4}-\d{1,2}-\d{1,2}", profile.get("birthday") or "") is not None)
    except (TypeError, ValueError):
        return False


def valid_weight(weight):
    try:
        return 40 <= float(weight.get("weight")) <= 250
    except (TypeError, ValueError):
        return False


def post(user, data):
    updated = added = False
    profile = data.get("user")
    if isinstance(profile, dict) and valid_profile(profile):
        for key in ("name", "lastname") + PROFILE:
            if key in profile:
                user[key] = str(profile[key])
        user["init"] = all(user[key] for key in PROFILE)
        updated = True
    for weight in data.get("weight") or []:
        if not valid_weight(weight):
            continue
        if "id" in weight:
            for mine in user["weights"]:
                if mine["id"] == weight["id"]:
                    mine.update(weight=weight["weight"], notes=weight.get("notes", ""))
        else:
            user["weights"].append({"id": next_id("weight"), "weight": weight["weight"],
                                    "notes": weight.get("notes", ""), "created_at": stamp(now())})
            added = True
    return {"action": {"user_data_updated": updated, "new_measure_added": added}}


def delete(user, data):
    ids = [w.get("id") for w in data.get("weight") or []]
    user["weights"] = [w for w in user["weights"] if w["id"] not in ids]
    return {"action": {"user_data_updated": False, "new_measure_added": False}}


def subscribe(user, data):
    if user["last_four"] is None:
        return {"subscribed": False}
    if not is_subscriber(user):
        user["subscribed_at"] = now()
    user.update(stripe_active="1", stripe_plan="tordevel", stripe_subscription="sub_%d" % user["id"],
                subscription_ends_at=None)
    return {"subscribed": True}


def add_month(moment):
    year, month = divmod(moment.month, 12)
    year, month = moment.year + year, month + 1
    return moment.replace(year=year, month=month, day=min(moment.day, calendar.monthrange(year, month)[1]))


def unsubscribe(user, data):
    if user["stripe_active"] != "1":
        return {"subscribed": False}
    ends = add_month(user["subscribed_at"])
    while ends <= now():
        ends = add_month(ends)
    user.update(stripe_active="0", subscription_ends_at=stamp(ends))
    return {"subscribed": True}


def buy_product(user, data):
    product = PRODUCTS.get(data.get("product"))
    if product is None or user["last_four"] is None:
        return {"payment_made": False}
    if product["type"] == "diet_unlock_quantities":
        current_diet(user)["unlocked"] = 1
    else:
        user["bought"].add(product["program_id"])
    return {"payment_made": True, "product_type": product["type"]}


def save_card(user, data):
    match = re.fullmatch(r"tok_(\d{4})_[0-9a-f]{32}", data.get("stripeToken") or "")
    if match is None:
        return {"card_updated": False}
    user.update(last_four=match.group(1), stripe_id="cus_%d" % user["id"])
    return {"card_updated": True, "last_four": user["last_four"], "customer_id": user["stripe_id"]}


OPEN = {"login": login, "signup": signup, "fb_auth": fb_auth}
SIGNED = {"get": get, "post": post, "delete": delete, "subscribe": subscribe, "unsubscribe": unsubscribe,
          "buy_product": buy_product, "save_card": save_card}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        action = self.path.rstrip("/").rsplit("/", 1)[-1]
        try:
            data = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            if action in OPEN:
                reply = OPEN[action](data)
            elif action in SIGNED:
                user = users.get(data.get("api_token"))
                if user is None:
                    raise Refused(401)
                reply = SIGNED[action](user, data)
            else:
                raise Refused(404)
            status, body = 200, reply
        except Refused as refused:
            status, body = refused.status, {"error": refused.status}
        except (ValueError, AttributeError, TypeError):
            status, body = 400, {"error": 400}
        payload = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def log_message(self, format, *args):
        sys.stderr.write("backend: %s\n" % (format % args))


if __name__ == "__main__":
    server = HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler)
    print("backend listening on 127.0.0.1:%d" % server.server_port, flush=True)
    server.serve_forever()
