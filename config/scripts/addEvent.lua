-- Adds ARGV[1] to the sorted set KEYS[1], scored one above its highest score, so that a sorted
-- set job reads it next. Called by the digest that setup stores under the script's name.
local top = redis.call('ZRANGE', KEYS[1], -1, -1, 'WITHSCORES')
local score = 1
if top[2] then score = tonumber(top[2]) + 1 end
return redis.call('ZADD', KEYS[1], score, ARGV[1])
